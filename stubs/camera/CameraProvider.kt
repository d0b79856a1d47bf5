// Stand-in for CameraX's ProcessCameraProvider with its Preview and ImageAnalysis use cases; there is no device.
// Binding asks the preview's surface provider for a surface at the camera's resolution and gives a Camera whose
// ZoomControl keeps the ratio; each frame handed to the provider goes to the bound analyzer on the analysis
// executor, until unbound.
package camera

import analysis.ImageAnalysisListener
import android.content.Context
import android.util.Size
import capture.ZoomControl
import java.util.WeakHashMap
import java.util.concurrent.Executor

class Preview(val surfaceProvider: ImageProxyListener)

class ImageAnalysis(val executor: Executor, val analyzer: ImageAnalysisListener)

class ProcessCameraProvider private constructor() {
    @Volatile
    private var analysis: ImageAnalysis? = null

    fun bind(preview: Preview, analysis: ImageAnalysis): Camera {
        preview.surfaceProvider.onSurfaceRequested(SurfaceRequest(RESOLUTION))
        this.analysis = analysis
        val zoom = Zoom()
        return object : Camera {
            override fun getControl() = zoom
        }
    }

    fun unbindAll() {
        analysis = null
    }

    /** A frame the camera produced: it goes to the bound analyzer on its executor; with nothing bound, nowhere. */
    fun deliver(frame: ImageProxy) {
        val bound = analysis ?: return
        bound.executor.execute { bound.analyzer.analyze(frame) }
    }

    class Zoom : ZoomControl {
        @Volatile
        var ratio = 1f
            private set

        override fun setZoomRatio(ratio: Float) {
            this.ratio = ratio
        }
    }

    companion object {
        private val RESOLUTION = Size(640, 480)
        private val providers = WeakHashMap<Context, ProcessCameraProvider>()

        /** The application's provider. */
        fun getInstance(context: Context) =
            synchronized(providers) { providers.getOrPut(context.applicationContext) { ProcessCameraProvider() } }
    }
}
