// Stand-in for camera2-pipe integration's factory parts (obfuscated package u): the camera coordinator
// adapter and the app component factory lambda, which builds the app component over the context's
// CameraManager; and the Camera2 interop callback repository handed to it.
package u

import C.CameraDevices
import android.content.Context
import android.hardware.camera2.CameraManager

class CameraCoordinatorAdapter(cameraPipe: C.CameraPipe, component: C.PipeComponent)

class Camera2InteropCallbacks

class CameraAppComponentFactory(
    private val context: Context,
    threadConfig: P.CameraThreadConfig,
    cameraFactory: app.camera.CameraIdManager,
    interopCallbacks: Camera2InteropCallbacks,
) : () -> Any? {
    override fun invoke(): Any? {
        val devices = CameraDevices(context.getSystemService(CameraManager::class.java)!!)
        return y.CameraAppComponent(y.CameraBuilder(devices))
    }
}
