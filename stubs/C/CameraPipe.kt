// Stand-in for camera2-pipe (obfuscated package C): CameraPipe with its component, backends and camera
// source; CameraId; the camera devices, whose ids and metadata come from Android's CameraManager.
package C

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class CameraPipe(context: Context) {
    private val component = PipeComponent(context.getSystemService(CameraManager::class.java)!!)
    fun component(): PipeComponent = component
}

class PipeComponent(manager: CameraManager) {
    private val backends = CameraBackends(CameraBackend(manager))
    fun cameraBackends(): CameraBackends = backends
}

class CameraBackends(val default: CameraBackend)

class CameraBackend(val cameraAvailability: CameraManager)

/** The static of(id) is the value class's constructor. */
class CameraId(val value: String) {
    companion object {
        fun of(value: String): String = value
    }
}

class CameraDevices(private val manager: CameraManager) {
    fun ids(): List<CameraId> = manager.cameraIdList.map { CameraId(it) }

    fun metadata(cameraId: String): CameraCharacteristics =
        try {
            manager.getCameraCharacteristics(cameraId)
        } catch (e: Exception) {
            throw IllegalStateException("No metadata for camera $cameraId", e)
        }
}
