package barcode

import android.graphics.Bitmap
import android.media.Image
import camera.Camera
import camera.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import config.DetectionSpeed
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * The scanner's analysis state: frames go through PluginDispatcher.analyze; barcodes found reach onResult
 * as maps, failures reach onError. useBitmapInput reads an inverted bitmap of the frame instead of its Y plane.
 */
class BarcodeDetector(
    @JvmField val scanner: BarcodeScanner?,
    @JvmField val detectionSpeed: DetectionSpeed,
    @JvmField val timeoutMs: Long,
    @JvmField val useBitmapInput: Boolean,
    @JvmField val onResult: (Any?) -> Any?,
    @JvmField val onError: (String) -> Any?,
) {
    @JvmField
    @Volatile
    var throttled = false

    @JvmField
    var camera: Camera? = null

    @JvmField
    val imageConverter: (Image, Int) -> Any? = { image, rotation -> InputImage.fromMediaImage(image, rotation) }

    companion object {
        /** Recycles the frame's bitmap and closes the frame, the first time only. */
        @JvmStatic
        fun releaseFrame(released: AtomicBoolean, bitmapRef: Ref.ObjectRef<Any?>, imageProxy: ImageProxy) {
            if (!released.compareAndSet(false, true)) return
            (bitmapRef.element as Bitmap?)?.recycle()
            bitmapRef.element = null
            imageProxy.close()
        }
    }
}
