// Stand-in for camera2-pipe integration's factory parts (obfuscated package u): the camera coordinator
// adapter (c_2) and the app component factory lambda (d_2), which builds the app component over the
// context's CameraManager.
package u

import C.CameraDevices
import android.content.Context
import android.hardware.camera2.CameraManager

class c_2(cameraPipe: C.x_2, component: C.PipeComponent)

class d_2(
    private val context: Context,
    threadConfig: P.f_2,
    cameraFactory: app.camera.CameraIdManager,
    interopCallbacks: com.google.android.gms.internal.firebase_auth_api.i4_2,
) : () -> Any? {
    override fun invoke(): Any? {
        val devices = CameraDevices(context.getSystemService(CameraManager::class.java)!!)
        return y.a_2(devices, y.CameraBuilder(devices))
    }
}
