// Stand-in for ML Kit's InputImage: the picture a scanner reads, kept as ZXing luminance (from a bitmap's
// pixels or a YUV_420_888 frame's Y plane).
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.net.Uri
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import java.io.IOException

class InputImage private constructor(@JvmField val luminance: LuminanceSource) {
    companion object {
        /**
         * rotationDegrees is ignored here and in fromMediaImage, so frames are scanned unrotated,
         * whereas ML Kit applies the rotation before detecting.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return InputImage(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
        }

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == ImageFormat.YUV_420_888) { "Only YUV_420_888 is supported now" }
            val plane = image.planes[0]
            val bytes = ByteArray(plane.rowStride * image.height)
            plane.buffer.duplicate().let { it.get(bytes, 0, minOf(it.remaining(), bytes.size)) }
            val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
            return InputImage(source)
        }

        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Could not decode $uri")
            return fromBitmap(bitmap, 0)
        }
    }
}
