package app.encoding

import android.graphics.Bitmap

/** The scanner's inverted-image option: the bitmap with its colours inverted, so light codes on dark read. */
object BitmapBarcodeReader {
    @JvmStatic
    fun transform(bitmap: Bitmap): Bitmap? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) pixels[i] = pixels[i] xor 0x00ffffff
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
