// Stand-in for CameraX's ImageProxy: one camera frame over an android.media.Image, with its rotation;
// closing it closes the image.
package camera

import android.media.Image

open class ImageProxy(image: Image?, rotationDegrees: Int) : AutoCloseable {
    @JvmField
    val delegate = Delegate(image)

    @JvmField
    val imageInfo = ImageInfo(rotationDegrees)

    open override fun close() {
        delegate.getImage()?.close()
    }

    class Delegate(private val image: Image?) {
        fun getImage(): Image? = image
    }

    class ImageInfo(private val rotationDegrees: Int) {
        fun rotationDegrees(): Int = rotationDegrees
    }
}
