// Stand-in for the camera plugin's surface result listener (kind 3): once the camera is done with the
// surface, it is released.
package surfaces

import android.view.Surface
import camera.SurfaceRequest
import java.util.function.Consumer

class SurfaceConsumer(private val surface: Surface, kind: Int) : Consumer<SurfaceRequest.Result> {
    override fun accept(result: SurfaceRequest.Result) {
        surface.release()
    }
}
