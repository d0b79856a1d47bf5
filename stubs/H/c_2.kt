// Stand-in for camera2-pipe's camera id lookup (awaitCameraIds): the ids the camera devices list.
package H

import C.CameraDevices
import C.o_2

object c_2 {
    fun a(devices: CameraDevices): List<o_2>? = devices.ids()
}
