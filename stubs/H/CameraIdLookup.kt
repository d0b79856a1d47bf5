// Stand-in for camera2-pipe's camera id lookup (awaitCameraIds): the ids the camera devices list.
package H

import C.CameraDevices
import C.CameraId

object CameraIdLookup {
    fun awaitCameraIds(devices: CameraDevices): List<CameraId>? = devices.ids()
}
