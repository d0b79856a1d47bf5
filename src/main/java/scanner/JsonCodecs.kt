package scanner

import com.google.mlkit.vision.barcode.common.Barcode

/** A barcode as the Dart side reads it. */
object JsonCodecs {
    @JvmStatic
    fun encode(barcode: Barcode): Any? = mapOf(
        "rawValue" to barcode.rawValue,
        "displayValue" to barcode.displayValue,
        "format" to barcode.format,
    )
}
