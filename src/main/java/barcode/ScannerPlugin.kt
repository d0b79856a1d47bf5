/*
 * Runs a barcode scanner behind a method channel and an event channel, both registered on
 * construction. "start" tears down any earlier session before building a new one, and "stop" tears
 * down and drops the detector. The event sink set by onListen is shared with the detector's
 * callbacks, so results go out only while a listener is attached.
 */
package barcode

import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import app.channels.PluginDispatcher
import app.contacts2.ValueMapper
import camera.ImageAnalysis
import camera.Preview
import camera.ProcessCameraProvider
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import config.DetectionSpeed
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.IOException

/**
 * The barcode scanner's channels. "start" {speed, timeout, invertImage} makes the detector, whose scanner suggests
 * zooms to the plugin, and binds the camera: its preview draws in a surface producer of [textures], its analysis
 * frames go to the detector's analyzer (PluginDispatcher kind 0); it answers {textureId, size {width, height}}.
 * Barcodes and errors go out on the event channel. "stop" unbinds the camera, releases the surface producer and
 * closes the scanner. "analyzeImage" {filePath} scans a picture and answers with its barcodes.
 */
class ScannerPlugin(private val context: Context, messenger: BinaryMessenger, private val textures: TextureRegistry) :
    MethodCallHandler, EventChannel.StreamHandler {
    @JvmField
    var detector: BarcodeDetector? = null

    /**
     * Set by onListen and cleared by onCancel; the detector's callbacks use ?. on it, so barcodes
     * and errors found with no listener are dropped.
     */
    private var events: EventSink? = null
    /**
     * Obtained once at construction and reused for every bind and unbindAll.
     */
    private val cameraProvider = ProcessCameraProvider.getInstance(context)
    /**
     * The running session's surface producer, held so release can free it.
     */
    private var producer: TextureRegistry.SurfaceProducer? = null

    init {
        MethodChannel(messenger, "com.morna.hubmy/scanner/method").setMethodCallHandler(this)
        EventChannel(messenger, "com.morna.hubmy/scanner/events").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    override fun onMethodCall(call: MethodCall, sink: Result) {
        when (call.method) {
            "start" -> {
                // Releasing first means a repeated start unbinds the old camera, frees the old
                // surface and closes the old scanner before new ones are made.
                release()
                // Missing arguments fall back to speed NORMAL, a 250 ms timeout and no inversion;
                // a speed string that is not an enum name makes valueOf throw.
                val detector = BarcodeDetector(
                    BarcodeScanning.getClient(ZoomSuggestionOptions(PluginDispatcher(this, 11))),
                    DetectionSpeed.valueOf(call.argument<String>("speed") ?: "NORMAL"),
                    call.argument<Number>("timeout")?.toLong() ?: 250L,
                    call.argument<Boolean>("invertImage") ?: false,
                    { events?.success(mapOf("name" to "barcode", "data" to it)) },
                    { events?.error("MobileScanner", it, null) },
                )
                this.detector = detector
                val producer = textures.createSurfaceProducer().also { producer = it }
                // The camera that bind returns is stored on the detector, with analysis frames
                // delivered on the main executor.
                detector.camera = cameraProvider.bind(
                    Preview(PluginDispatcher(producer, 12)),
                    ImageAnalysis(ContextCompat.getMainExecutor(context), PluginDispatcher(detector, 0)),
                )
                // Sizes are sent as doubles; a 1280 by 720 producer answers width 1280.0 and
                // height 720.0.
                val size = mapOf("width" to producer.getWidth().toDouble(), "height" to producer.getHeight().toDouble())
                sink.success(mapOf("textureId" to producer.id(), "size" to size))
            }
            "stop" -> {
                release()
                // release leaves the field set, so stop clears it here to drop the detector whose
                // scanner was just closed.
                detector = null
                sink.success(null)
            }
            "analyzeImage" -> {
                // Only an IOException from reading the file is answered as an error, and the
                // method then returns without scanning.
                val image = try {
                    InputImage.fromFilePath(context, Uri.fromFile(File(call.argument<String>("filePath")!!)))
                } catch (e: IOException) {
                    sink.error("MobileScanner", e.localizedMessage, null)
                    return
                }
                // This is a fresh default-option scanner, separate from the camera session's, and
                // it is passed on to the completion listener's dispatcher.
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

    /**
     * Unbinds all use cases, frees and forgets the producer, and closes the current detector's
     * scanner.
     */
    private fun release() {
        cameraProvider.unbindAll()
        producer?.release()
        producer = null
        detector?.scanner?.close()
    }
}
