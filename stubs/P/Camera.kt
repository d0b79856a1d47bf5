// Stand-in for CameraX core (obfuscated package P): CameraThreadConfig, CameraInfoInternal (lens facing
// from the camera's metadata), CameraInternal, CameraUnavailableException.
package P

import C.CameraDevices
import android.hardware.camera2.CameraCharacteristics
import java.util.concurrent.Executor

class CameraThreadConfig(val cameraExecutor: Executor)

class CameraInfoInternal(val cameraId: String, private val devices: CameraDevices) {
    fun lensFacing(): Int? = devices.metadata(cameraId).get(CameraCharacteristics.LENS_FACING)
}

class CameraInternal(val cameraInfoInternal: CameraInfoInternal)

class CameraUnavailableException(message: String) : Exception(message)
