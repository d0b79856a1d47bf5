// Stand-in for CameraX's ImageAnalysis.Analyzer: what a camera hands each analysis frame to.
package analysis

import camera.ImageProxy

fun interface ImageAnalysisListener {
    fun analyze(imageProxy: ImageProxy)
}
