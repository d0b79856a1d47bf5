// Stand-in for camera2-pipe (obfuscated package C): CameraPipe (x_2) with its component, backends and
// camera source; CameraId (o_2); the camera devices, whose ids and metadata come from Android's
// CameraManager.
package C

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class x_2(context: Context) {
    private val component = PipeComponent(context.getSystemService(CameraManager::class.java)!!)
    fun b(): PipeComponent = component
}

class PipeComponent(manager: CameraManager) {
    private val backends = CameraBackends(CameraBackend(manager))
    fun d(): CameraBackends = backends
}

/** b: the default backend. */
class CameraBackends(val b: CameraBackend)

/** k: the source of camera availability. */
class CameraBackend(val k: CameraManager)

/** a: the id; the static a(id) is the value class's constructor. */
class o_2(val a: String) {
    companion object {
        fun a(value: String): String = value
    }
}

class CameraDevices(private val manager: CameraManager) {
    fun ids(): List<o_2> = manager.cameraIdList.map { o_2(it) }

    fun metadata(cameraId: String): CameraCharacteristics =
        try {
            manager.getCameraCharacteristics(cameraId)
        } catch (e: Exception) {
            throw IllegalStateException("No metadata for camera $cameraId", e)
        }
}
