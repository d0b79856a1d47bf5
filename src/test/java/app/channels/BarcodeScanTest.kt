/*
 * Drives the barcode scanner as Dart would, through the method channel and event channel on
 * MainActivity's engine, and also runs BarcodeDetector frames directly through PluginDispatcher.
 * `call` dispatches a method call and pumps the main looper until a reply comes or 10 seconds
 * pass. Whatever the platform side sends on the event channel lands in `events`. Frames are
 * synthetic 120×120 YUV images whose luma plane draws a QR code for "hubmy", so the real ML Kit
 * scanner can decode them. Frame counts its close calls, which lets each test check that a frame
 * is released exactly once.
 */
package app.channels

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import barcode.BarcodeDetector
import barcode.ScannerPlugin
import camera.Camera
import camera.ImageProxy
import camera.ProcessCameraProvider
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.morna.hubmy.MainActivity
import config.DetectionSpeed
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor
    private val events = ArrayList<Any?>()

    /** A plugin of the test's own, in MainActivity's place on the channels, for its detector. */
    private val plugin by lazy {
        // "listen" is sent again after the plugin is built, so the event stream attaches to this
        // plugin's sink.
        ScannerPlugin(activity, messenger, activity.flutterEngine!!.renderer).also { call(EVENTS, "listen") }
    }
    private val qr = BarcodeFormat.QR_CODE.let { QRCodeWriter().encode("hubmy", it, 120, 120) }
    private val hubmy = mapOf("rawValue" to "hubmy", "displayValue" to "hubmy", "format" to 256)

    init {
        // This handler stands in for Dart on the event channel. It is set before the first
        // "listen", so no event sent after that is lost.
        messenger.setDartHandler(EVENTS, BinaryMessenger.MessageHandler { m, _ -> events.add(m) })
        call(EVENTS, "listen")
    }

    private fun call(channel: String, method: String, args: Any? = null): Any? {
        // The NONE sentinel tells "no reply yet" apart from a reply of null.
        var reply: Any? = NONE
        messenger.dispatchFromDart(channel, MethodCall(method, args)) { reply = it }
        val deadline = System.currentTimeMillis() + 10_000
        // The looper is idled with short sleeps so that scanner work on other threads can post its
        // results back to the main thread before the deadline.
        while (reply === NONE && System.currentTimeMillis() < deadline) idle()
        return reply
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    private fun start(speed: String, invert: Boolean = false): BarcodeDetector {
        // Reading `plugin` first makes sure the test's plugin is on the channel before "start"
        // arrives, so the detector returned below is the one that handled it. The 500 ms timeout
        // is the throttle period the NORMAL test waits out.
        val plugin = plugin
        call(METHOD, "start", mapOf("speed" to speed, "timeout" to 500, "invertImage" to invert))
        return plugin.detector!!
    }

    private fun awaitEvents(count: Int): List<Any?> {
        val deadline = System.currentTimeMillis() + 10_000
        // The live list is returned, not a copy, so later asserts see events added after this
        // call.
        while (events.size < count && System.currentTimeMillis() < deadline) idle()
        return events
    }

    /**
     * Index `it` maps to column it % 120 and row it / 120, so index 121 is pixel (1, 1). A QR
     * module becomes 0 (black) and any other pixel becomes -1 (0xFF, white). `inverted` swaps the
     * two.
     */
    private fun luma(inverted: Boolean) = ByteArray(120 * 120) { if (qr[it % 120, it / 120] != inverted) 0 else -1 }

    class YuvImage(private val luma: ByteArray, private val format: Int = ImageFormat.YUV_420_888) : Image() {
        /**
         * Both chroma planes are 60×60, half the luma size in each direction as 4:2:0 needs, and
         * filled with 0x80 so the image carries no colour. `format` can be set to something other
         * than YUV_420_888 to get an unreadable frame.
         */
        private val chroma = ByteArray(60 * 60) { -128 }
        override fun getFormat() = format
        override fun getWidth() = 120
        override fun getHeight() = 120
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
        override fun getPlanes() = arrayOf(plane(luma, 120), plane(chroma, 60), plane(chroma, 60))
        private fun plane(bytes: ByteArray, stride: Int) = object : Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
    }

    /**
     * The 90 passed to ImageProxy is the frame's rotation. close only counts calls and releases
     * nothing.
     */
    class Frame(image: Image?) : ImageProxy(image, 90) {
        var closes = 0
        override fun close() {
            closes++
        }
    }

    /**
     * Wraps the detector in PluginDispatcher with 0 and hands it the frame, returning the frame so
     * the caller can check its close count.
     */
    private fun analyze(detector: BarcodeDetector, image: Image?) = Frame(image).also { PluginDispatcher(detector, 0).analyze(it) }

    @Test
    fun liveScanThroughMainActivityUntilStop() {
        val size = mapOf("width" to 640.0, "height" to 480.0)
        // The reply is a one-element list. "start" answers texture ID 0 and a preview size of
        // 640×480.
        assertEquals(listOf(mapOf("textureId" to 0L, "size" to size)), call(METHOD, "start", mapOf("speed" to "UNRESTRICTED")))
        val camera = ProcessCameraProvider.getInstance(activity)
        // The frame goes in through the bound camera, as the provider would deliver it. One
        // "barcode" event carries the decoded value, and the frame is closed once.
        val frame = Frame(YuvImage(luma(false))).also(camera::deliver)
        assertEquals(listOf(mapOf("name" to "barcode", "data" to listOf(hubmy))), awaitEvents(1).single())
        assertEquals(1, frame.closes)

        assertEquals(listOf(null), call(METHOD, "stop"))
        // After "stop" a late frame is neither analysed nor closed, and no event is added.
        val late = Frame(YuvImage(luma(false))).also(camera::deliver)
        idle()
        assertEquals(0 to 1, late.closes to events.size)
    }

    @Test
    fun invertedFramesAreDecoded() {
        val inverted = analyze(start("UNRESTRICTED", invert = true), YuvImage(luma(true)))
        assertEquals(listOf(mapOf("name" to "barcode", "data" to listOf(hubmy))), awaitEvents(1).single())
        assertEquals(1, inverted.closes)
    }

    @Test
    fun normalSpeedDropsFramesWhileThrottled() {
        val detector = start("NORMAL")
        // At NORMAL speed the first frame sets `throttled`. A second frame arriving while
        // throttled is closed once without being scanned. Advancing the looper by the 500 ms
        // timeout clears the flag, and only one event has been sent.
        analyze(detector, YuvImage(luma(false)))
        assertTrue(detector.throttled)
        assertEquals(1, analyze(detector, YuvImage(luma(false))).closes)
        awaitEvents(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(detector.throttled)
        assertEquals(1, events.size)

        // A frame with no image is still closed once.
        assertEquals(1, analyze(detector, null).closes)
    }

    @Test
    fun failuresCallOnErrorAndReleaseTheFrameOnce() {
        val detector = start("UNRESTRICTED")
        // A JPEG-format image cannot be read as YUV. The frame is closed once and an error event
        // is sent whose first element is "MobileScanner".
        val unreadable = analyze(detector, YuvImage(luma(false), ImageFormat.JPEG))
        assertEquals(1, unreadable.closes)
        assertEquals("MobileScanner", (awaitEvents(1)[0] as List<*>)[0])

        // Once the scanner is closed, processing fails, which gives a second error event and one
        // close.
        detector.scanner!!.close()
        val failed = analyze(detector, YuvImage(luma(false)))
        assertEquals("MobileScanner", (awaitEvents(2)[1] as List<*>)[0])
        assertEquals(1, failed.closes)

        // With no scanner, the frame is closed and nothing is sent, so `events` stays at the two
        // errors.
        val noScanner = BarcodeDetector(null, DetectionSpeed.UNRESTRICTED, 0, false, { events.add(it) }, { events.add(it) })
        assertEquals(1, analyze(noScanner, YuvImage(luma(false))).closes)
        assertEquals(2, events.size)
    }

    @Test
    fun analyzeImageAnswersBarcodesAndClosesItsScanner() {
        val file = File(activity.cacheDir, "qr.png")
        // Byte 0 becomes opaque black and any other byte white, so the PNG shows the same QR code
        // as the YUV frames.
        val pixels = luma(false).map { if (it == 0.toByte()) 0xff000000.toInt() else -1 }.toIntArray()
        file.outputStream().use { Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(listOf(listOf(hubmy)), call(METHOD, "analyzeImage", mapOf("filePath" to file.path)))
        // A path with no file behind it answers an error whose first element is "MobileScanner".
        assertEquals("MobileScanner", (call(METHOD, "analyzeImage", mapOf("filePath" to "${file.path}.missing")) as List<*>)[0])

        val scanner = BarcodeScanning.getClient()
        // PluginDispatcher with 7, used as a task's completion listener, closes the scanner it
        // holds. After that, process on the scanner fails at once.
        Tasks.forResult<Any?>(null).addOnCompleteListener(PluginDispatcher(scanner, 7))
        idle()
        val task = scanner.process(InputImage.fromBitmap(Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888), 0))
        assertTrue(task.isComplete && !task.isSuccessful)
    }

    @Test
    fun zoomSuggestedByTheScannerSetsTheBoundCameraRatio() {
        val detector = start("NORMAL")
        // The zoom callback comes from the scanner's zoom suggestion options. Setting 2.5 must
        // reach the bound camera's zoom control.
        val zoom = detector.scanner!!.zoomSuggestionOptions!!.zoomCallback
        assertTrue(zoom.setZoom(2.5f))
        assertEquals(2.5f, (detector.camera!!.getControl() as ProcessCameraProvider.Zoom).ratio)
        // A camera without a control leaves the zoom as it is; with no camera bound, as before any start, it fails.
        detector.camera = object : Camera {
            override fun getControl() = null
        }
        assertTrue(zoom.setZoom(2f))
        detector.camera = null
        assertFalse(zoom.setZoom(2f))
    }

    private companion object {
        val NONE = Any()
        const val METHOD = "com.morna.hubmy/scanner/method"
        const val EVENTS = "com.morna.hubmy/scanner/events"
    }
}
