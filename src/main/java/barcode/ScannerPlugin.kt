package barcode

import android.content.Context
import android.net.Uri
import app.channels.PluginDispatcher
import app.contacts2.ValueMapper
import channel.BinaryMessenger
import channel.EventChannel
import channel.EventSink
import channel.FlutterMethodChannel
import channel.MethodCall
import channel.MethodCallHandler
import channel.MethodResultSink
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import config.DetectionSpeed
import java.io.File

/**
 * The barcode scanner's channels. "start" {speed, timeout, invertImage} makes the detector whose analyzer
 * (PluginDispatcher kind 0) takes the camera's frames; barcodes and errors go out on the event channel.
 * "stop" closes its scanner. "analyzeImage" {filePath} scans a picture and answers with its barcodes.
 */
class ScannerPlugin(private val context: Context, messenger: BinaryMessenger) : MethodCallHandler, EventChannel.StreamHandler {
    @JvmField
    var detector: BarcodeDetector? = null

    private var events: EventSink? = null

    init {
        FlutterMethodChannel(messenger, "com.morna.hubmy/scanner/method").setMethodCallHandler(this)
        EventChannel(messenger, "com.morna.hubmy/scanner/events").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    override fun onMethodCall(call: MethodCall, sink: MethodResultSink) {
        when (call.method) {
            "start" -> {
                detector?.scanner?.close()
                detector = BarcodeDetector(
                    BarcodeScanning.getClient(),
                    DetectionSpeed.valueOf(call.argument<String>("speed") ?: "NORMAL"),
                    call.argument<Number>("timeout")?.toLong() ?: 250L,
                    call.argument<Boolean>("invertImage") ?: false,
                    { events?.success(mapOf("name" to "barcode", "data" to it)) },
                    { events?.error("MobileScanner", it, null) },
                )
                sink.success(null)
            }
            "stop" -> {
                detector?.scanner?.close()
                detector = null
                sink.success(null)
            }
            "analyzeImage" -> {
                val image = InputImage.fromFilePath(context, Uri.fromFile(File(call.argument<String>("filePath")!!)))
                val scanner = BarcodeScanning.getClient()
                @Suppress("UNCHECKED_CAST")
                (scanner.process(image) as Task<Any?>)
                    .addOnSuccessListener(PluginDispatcher(ValueMapper(5) { sink.success(it) }, 6))
                    .addOnFailureListener { sink.error("MobileScanner", it.localizedMessage, null) }
                    .addOnCompleteListener(PluginDispatcher(scanner, 7))
            }
            else -> sink.notImplemented()
        }
    }
}
