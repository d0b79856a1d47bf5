package failures

import barcode.BarcodeDetector
import camera.ImageProxy
import com.google.android.gms.tasks.OnFailureListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** Kind 2: a frame's scan failed: the frame is released and the error goes to the detector's onError. */
class FailureHandler(
    private val detector: BarcodeDetector,
    private val released: AtomicBoolean,
    private val bitmapRef: Ref.ObjectRef<Any?>,
    private val imageProxy: ImageProxy,
    kind: Int,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        BarcodeDetector.releaseFrame(released, bitmapRef, imageProxy)
        detector.onError.invoke(e.localizedMessage ?: e.toString())
    }
}
