package barcode

import app.contacts2.ValueMapper
import camera.ImageProxy
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** A frame's scan succeeded: the barcodes found go to the Dart side as maps, then the frame is released. */
class ScanSuccessHandler(
    private val detector: BarcodeDetector,
    private val imageProxy: ImageProxy,
    inputImage: InputImage,
    private val released: AtomicBoolean,
    private val bitmapRef: Ref.ObjectRef<Any?>,
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        if ((result as List<*>).isNotEmpty()) ValueMapper(5, detector.onResult).invoke(result)
        BarcodeDetector.releaseFrame(released, bitmapRef, imageProxy)
        return null
    }
}
