// Stand-ins for CameraX's camera-side types: Camera (its control), Preview.SurfaceProvider, the
// capture callback marker, SurfaceRequest, and camera-pipe's ImageWrapper.
package camera

import android.util.Size
import android.view.Surface
import capture.ZoomControl
import java.util.concurrent.Executor
import java.util.function.Consumer

interface Camera {
    fun getControl(): ZoomControl?
}

fun interface ImageProxyListener {
    fun onSurfaceRequested(request: SurfaceRequest)
}

interface ImageCompleteListener

interface CapturedImage : AutoCloseable {
    fun getMetadata(): Any?
}

/** A camera's request for a surface to draw its preview in; the listener hears when the camera is done with it. */
class SurfaceRequest(@JvmField val resolution: Size) {
    class Result

    var surface: Surface? = null
        private set
    private var done: (() -> Unit)? = null

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        this.surface = surface
        done = { executor.execute { resultListener.accept(Result()) } }
    }

    /** The camera no longer draws in the surface. */
    fun release() {
        done?.invoke()
        done = null
    }
}
