/*
 * Converts a YUV_420_888 frame pixel by pixel into an ARGB_8888 bitmap, reading the chroma planes
 * at half resolution in both directions.
 */
package app.codecs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import camera.ImageProxy

/** A YUV_420_888 camera frame as an ARGB bitmap (BT.601 full range), as CameraX's ImageProxy.toBitmap. */
object BitmapConverter {
    @JvmStatic
    fun toBitmap(imageProxy: ImageProxy): Bitmap {
        // Throws if the proxy holds no image.
        val image = imageProxy.delegate.getImage()!!
        // Any other format throws IllegalArgumentException.
        require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format " + image.format }
        val (y, u, v) = image.planes
        val pixels = IntArray(image.width * image.height)
        for (row in 0 until image.height) {
            for (col in 0 until image.width) {
                val luma = y.buffer.get(row * y.rowStride + col * y.pixelStride).toInt() and 0xff
                // Chroma is subsampled 2x2, so pixel (row 3, col 5) reads chroma sample (1, 2);
                // subtracting 128 centres the 0..255 byte on zero.
                val cb = (u.buffer.get(row / 2 * u.rowStride + col / 2 * u.pixelStride).toInt() and 0xff) - 128
                val cr = (v.buffer.get(row / 2 * v.rowStride + col / 2 * v.pixelStride).toInt() and 0xff) - 128
                // Each channel is clamped: luma 250 with cr 50 gives red 250 + 70.1 = 320, stored
                // as 255.
                pixels[row * image.width + col] = Color.rgb(
                    (luma + 1.402f * cr).toInt().coerceIn(0, 255),
                    (luma - 0.344f * cb - 0.714f * cr).toInt().coerceIn(0, 255),
                    (luma + 1.772f * cb).toInt().coerceIn(0, 255),
                )
            }
        }
        return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
    }
}
