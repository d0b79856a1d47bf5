// Stand-in for camera-pipe's PipeCameraPresenceSource: its scope, and the camera ids CameraManager lists.
package presence

import C.CameraDevices
import android.content.Context
import android.hardware.camera2.CameraManager

class CameraPresenceSource(private val context: Context, @JvmField val scope: Any) {
    fun fetchData(): List<String> = CameraDevices(context.getSystemService(CameraManager::class.java)!!).ids().map { it.value }
}
