// Stand-in for the camera plugin's SurfaceProducer callback: when Flutter cleans the surface up, the
// camera's surface request is released.
package producer

import camera.SurfaceRequest
import io.flutter.view.TextureRegistry

class SurfaceCallbackAdapter(private val request: SurfaceRequest) : TextureRegistry.SurfaceProducer.Callback {
    override fun onSurfaceCleanup() {
        request.release()
    }
}
