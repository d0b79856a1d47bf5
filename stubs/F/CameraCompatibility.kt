// Stand-in for CameraX camera2-pipe integration's check that a camera's REQUEST_AVAILABLE_CAPABILITIES
// hold BACKWARD_COMPATIBLE.
package F

import C.CameraDevices
import android.hardware.camera2.CameraCharacteristics

object CameraCompatibility {
    fun isBackwardCompatible(devices: CameraDevices, cameraId: String): Boolean =
        devices.metadata(cameraId).get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) == true
}
