// Stand-in for ML Kit's barcode scanner: BarcodeScanning.getClient() gives a scanner that decodes an
// InputImage with ZXing on its own thread and answers with a Play services Task; closed, it fails. It keeps the
// zoom suggestion options it was made with.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable
import java.util.concurrent.Executors

interface BarcodeScanner : Closeable {
    val zoomSuggestionOptions: ZoomSuggestionOptions?

    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    private val FORMATS = mapOf(
        BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
        BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93, BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
        BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
        BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8, BarcodeFormat.ITF to Barcode.FORMAT_ITF,
        BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE, BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
        BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E, BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
        BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
    )

    @JvmStatic
    fun getClient(options: ZoomSuggestionOptions? = null): BarcodeScanner = object : BarcodeScanner {
        override val zoomSuggestionOptions = options
        private val executor = Executors.newSingleThreadExecutor()

        @Volatile
        private var closed = false

        override fun process(image: InputImage): Task<List<Barcode>> {
            if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
            @Suppress("DEPRECATION")
            return Tasks.call(executor) {
                // Codes are found by ZXing's multiple-barcode reader over a hybrid binarizer, not
                // by ML Kit's detector, so which codes are found can differ from ML Kit's.
                val results = try {
                    GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(image.luminance)))
                } catch (e: NotFoundException) {
                    emptyArray()
                }
                // rawValue and displayValue both get the same decoded text, while ML Kit's
                // displayValue can be a reformatted or shortened form of the raw value.
                results.map { Barcode(it.text, it.text, FORMATS[it.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN) }
            }
        }

        override fun close() {
            closed = true
            executor.shutdown()
        }
    }
}
