/*
 * Routes many unrelated callbacks through one class. target holds the object a callback acts on,
 * and kind selects the branch in methods that serve several uses, so a caller chooses both when
 * building an instance. The surface, camera-frame, zoom and scanner-close callbacks ignore kind.
 * The method-channel, task-success, future-completer, listener and store-job callbacks switch on
 * kind and cast target to match, so a mismatched pair fails with ClassCastException when called.
 * Instances also chain: analyze wraps a ScanSuccessHandler in a kind 5 dispatcher, so a finished
 * scan returns through onSuccess.
 */
package app.channels

import analysis.ImageAnalysisListener
import analytics.AnalyticsEventTime
import analytics.PlaybackMetrics
import analytics.StoreQuery
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import barcode.ThrottleRelease
import barcode.BarcodeDetector
import barcode.NoCameraException
import barcode.ScanSuccessHandler
import barcode.ScannerPlugin
import builders.LogEventBuilder
import app.core.IndexedCallback
import camera.CapturedImage
import camera.ImageCompleteListener
import camera.ImageProxy
import camera.ImageProxyListener
import camera.SurfaceRequest
import capture.AutoExposureState
import capture.AutoFocusState
import capture.AutoWhiteBalanceState
import capture.CaptureResult
import capture.ImageReader
import capture.ImageReaderListener
import capture.ZoomControl
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import config.DetectionSpeed
import coroutines.CoroutineLauncher
import decoder.DecoderStats
import decoder.MediaEvent
import events.ListenerInvocation
import failures.FailureHandler
import app.encoding.BitmapBarcodeReader
import io.flutter.view.TextureRegistry
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import loading.SensorEventSink
import logmetrics.DropReason
import logmetrics.MetricsSnapshot
import app.contacts2.ValueMapper
import metadata.CameraCaptureMetadata
import persistence.EventStore
import player.AttributesEvent
import player.ConnectionEvent
import player.ListenerEvent
import player.PlayerListener
import player.ProviderEvent
import presence.CameraPresenceSource
import producer.SurfaceCallbackAdapter
import scanner.ScannerState
import scheduling.EventRecord
import scheduling.MetricsUploader
import sensors.SensorStreamHandler
import sensors.SensorsPlugin
import session.CameraSession
import session.FetchDataCoroutine
import source.BoundAction
import source.LoadInfo
import surfaces.SurfaceConsumer
import synchronization.GuardedAction
import text.TextEvent
import transport.DeliveryContext
import app.codecs.BitmapConverter
import app.codecs.DebugLogger

class PluginDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : ImageAnalysisListener,
    MethodCallHandler,
    ImageProxyListener,
    OnSuccessListener<Any?>,
    ImageCompleteListener,
    OnCompleteListener<Any?>,
    ZoomSuggestionOptions.ZoomCallback,
    CallbackToFutureAdapter.Resolver<Any?>,
    ImageReaderListener,
    ListenerInvocation,
    GuardedAction {

    /**
     * Argument order differs from the primary constructor: kind comes first and target last, and
     * the middle value is not kept.
     */
    constructor(kind: Int, unused: Any?, target: Any?) : this(target, kind)

    /**
     * Hands a Flutter-owned surface to a camera surface request; target must be a
     * TextureRegistry.SurfaceProducer.
     */
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val surfaceProducer = target as TextureRegistry.SurfaceProducer
        surfaceProducer.setCallback(SurfaceCallbackAdapter(request))
        // The producer is sized to the requested resolution before the surface is fetched, so its
        // buffers match what the request asks for.
        surfaceProducer.setSize(request.resolution.width, request.resolution.height)
        val surface = surfaceProducer.getSurface()
        // A new single-thread executor is created for each request and carries the result callback
        // to SurfaceConsumer.
        request.provideSurface(surface, Executors.newSingleThreadExecutor(), SurfaceConsumer(surface, 3))
    }

    /**
     * Queues the newest camera image into the session buffer, but only once focus, exposure and
     * white balance have settled.
     */
    override fun onImageAvailable(reader: ImageReader) {
        val session = target as CameraSession
        try {
            val image: CapturedImage? = reader.acquireLatestImage()
            if (image != null) {
                val buffer = session.imageBuffer
                val metadata = image.getMetadata()
                val result: CaptureResult? = if (metadata is CameraCaptureMetadata) metadata.captureResult else null
                // The frame is closed and skipped if there is no capture result, if autofocus is
                // neither LOCKED_FOCUSED nor PASSIVE_FOCUSED, or if exposure or white balance has
                // not CONVERGED.
                if (result == null ||
                    (result.afState() != AutoFocusState.LOCKED_FOCUSED &&
                            result.afState() != AutoFocusState.PASSIVE_FOCUSED) ||
                    result.aeState() != AutoExposureState.CONVERGED ||
                    result.awbState() != AutoWhiteBalanceState.CONVERGED
                ) {
                    buffer.listener as ScannerState?
                    image.close()
                    return
                }
                var dropped: Any? = null
                // Keeps at most three images; the oldest one is taken out before adding a new one
                synchronized(buffer.lock) {
                    // Example: with three images queued, the oldest is polled out and the new
                    // image goes to the front. The polled image is closed only after the lock is
                    // left.
                    if ((buffer.images as ArrayDeque<Any?>).size >= 3) {
                        dropped = buffer.pollOldest()
                    }
                    (buffer.images as ArrayDeque<Any?>).addFirst(image)
                }
                if (dropped != null) {
                    (dropped as CapturedImage).close()
                    return
                }
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException from acquiring the image is logged only when DebugLogger
            // allows it, and is otherwise swallowed.
            if (DebugLogger.isLoggable()) Log.e("CXCP", "Failed to acquire latest image")
        }
    }

    /**
     * Runs a store job chosen by kind. Kinds 22 to 24 open their own transaction and end it in
     * finally, so an exception skips setTransactionSuccessful and the work rolls back.
     */
    override fun execute(): Any? {
        val dispatcher: Any? = target
        when (kind) {
            22 -> {
                val helper = dispatcher as EventStore
                val defaultValue = MetricsSnapshot.DEFAULT_VALUE
                // The empty builder and countMap go to the row callback built from BoundAction
                // kind 8; its result is cast to MetricsSnapshot.
                val emptyBuilder = LogEventBuilder().apply {
                    window = null
                    sourceMetrics = ArrayList()
                    globalMetrics = null
                    namespace = ""
                }

                val countMap = HashMap<String, Int>()
                val db: SQLiteDatabase = helper.getDatabase()
                db.beginTransaction()
                return try {
                    (EventStore.tryWithCursor(
                        db.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            emptyArray<String>()
                        ),
                        BoundAction(helper, countMap, emptyBuilder, 8)
                    ) as MetricsSnapshot).also {
                        // The transaction is marked successful only after the cursor callback
                        // returns a snapshot without throwing.
                        db.setTransactionSuccessful()
                    }
                } finally {
                    db.endTransaction()
                }
            }

            23 -> {
                val helper = dispatcher as EventStore
                val clock = helper.clock
                // Example cut-off: with the clock at 10_000 ms and maxAgeMs at 3_000, rows with
                // timestamp_ms below 7_000 are counted and then deleted.
                val minTime = clock.getTime() - helper.config.maxAgeMs
                val db = helper.getDatabase()
                db.beginTransaction()
                return try {
                    val timestampArg = arrayOf(minTime.toString())
                    val cursor = db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        timestampArg
                    )
                    try {
                        // Each transport's stale count is recorded as dropped with MESSAGE_TOO_OLD
                        // before the delete, so those drops still appear in the metrics
                        // afterwards.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transport = cursor.getString(1)
                            helper.recordLogEventDropped(count, DropReason.MESSAGE_TOO_OLD, transport)
                        }
                    } finally {
                        cursor.close()
                    }
                    // Reusing timestampArg gives the count query and the delete the same cut-off.
                    // The number of deleted rows is the branch's result.
                    val deleted = db.delete("events", "timestamp_ms < ?", timestampArg)
                    db.setTransactionSuccessful()
                    deleted
                } finally {
                    db.endTransaction()
                }
            }

            // Clears the dropped-event counters and stamps the upload time in one transaction, so
            // either both changes commit or neither does.
            24 -> {
                val helper = (dispatcher as MetricsUploader).eventStore as EventStore
                val db = helper.getDatabase()
                db.beginTransaction()
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + helper.clock.getTime()
                    ).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }

            else -> {
                // Default kind: every DeliveryContext returned by the StoreQuery(18) lookup is
                // passed to the scheduler with the same arguments.
                val record = dispatcher as EventRecord
                for (context in (record.store as EventStore).inTransaction(StoreQuery(18)) as Iterable<DeliveryContext>) {
                    record.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Sends one camera frame to the barcode scanner. Every exit path must close or release
     * imageProxy, either directly or through the listeners attached to the scan task.
     */
    override fun analyze(imageProxy: ImageProxy) {
        val imageInfo = imageProxy.imageInfo
        val detector = target as BarcodeDetector
        val image: Image? = imageProxy.delegate.getImage()
        if (image == null) {
            imageProxy.close()
            return
        }
        val speed = detector.detectionSpeed
        val onError = detector.onError
        // At NORMAL speed, one frame is scanned per timeout window. The first frame sets throttled
        // and posts ThrottleRelease after timeoutMs, and frames that arrive in the meantime are
        // closed unscanned. Other speeds skip this gate.
        if (speed == DetectionSpeed.NORMAL && detector.throttled) {
            imageProxy.close()
            return
        }
        if (speed == DetectionSpeed.NORMAL) {
            detector.throttled = true
            Handler(Looper.getMainLooper()).postDelayed(ThrottleRelease(detector, 25), detector.timeoutMs)
        }
        // bitmapRef and released are handed to releaseFrame and to the success, failure and cancel
        // handlers. Whichever path finishes the frame can then free the transformed bitmap and the
        // proxy.
        val bitmapRef = Ref.ObjectRef<Any?>()
        val released = AtomicBoolean(false)
        val inputImage: InputImage = try {
            if (detector.useBitmapInput) {
                val bitmap = BitmapConverter.toBitmap(imageProxy)
                // The intermediate bitmap is recycled even if transform throws; the InputImage is
                // built from the value kept in bitmapRef.
                try {
                    bitmapRef.element = BitmapBarcodeReader.transform(bitmap)
                } finally {
                    bitmap.recycle()
                }
                InputImage.fromBitmap(bitmapRef.element as Bitmap, imageInfo.rotationDegrees())
            } else {
                detector.imageConverter.invoke(image, imageInfo.rotationDegrees()) as InputImage
            }
        } catch (e: Exception) {
            // A conversion failure releases the frame and reports the message, falling back to
            // toString when localizedMessage is null.
            BarcodeDetector.releaseFrame(released, bitmapRef, imageProxy)
            onError.invoke(e.localizedMessage ?: e.toString())
            return
        }
        val scanner = detector.scanner
        // With no scanner, the frame is released without calling onError.
        if (scanner == null) {
            BarcodeDetector.releaseFrame(released, bitmapRef, imageProxy)
            return
        }
        try {
            val task = scanner.process(inputImage)
            val onScanned = ScanSuccessHandler(detector, imageProxy, inputImage, released, bitmapRef)
            // Success goes through a kind 5 dispatcher, so onSuccess forwards the result to
            // ScanSuccessHandler; failure and cancel each get their own releaser.
            task.addOnSuccessListener(PluginDispatcher(onScanned, 5))
                .addOnFailureListener(FailureHandler(detector, released, bitmapRef, imageProxy, 2))
                .addOnCanceledListener(BoundAction(released, bitmapRef, imageProxy, 4))
        } catch (e: Exception) {
            // If process or listener registration throws, no attached listener will run, so the
            // frame is released here.
            BarcodeDetector.releaseFrame(released, bitmapRef, imageProxy)
            onError.invoke(e.localizedMessage ?: e.toString())
        }
    }

    /**
     * Delivers one event to a listener; kind fixes both the event type held in target and the
     * listener type.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            13 -> {
                val event = target as ConnectionEvent
                (listener as PlayerListener).onMetadataChanged(event)
            }
            14 -> {
                val event = target as AttributesEvent
                (listener as PlayerListener).onAttributesChanged(event)
            }
            15 -> {
                val event = target as TextEvent
                (listener as PlayerListener).onTextEvent(event)
            }
            // Kind 16 forwards only the metadata of the event's source, not the event itself.
            16 -> {
                val event = target as MediaEvent
                (listener as PlayerListener).onMetadataChanged(event.source.metadata)
            }
            17 -> {
                val event = target as ProviderEvent
                (listener as PlayerListener).onProviderEvent(event)
            }
            19 -> {
                val event = target as ListenerEvent
                (listener as PlaybackMetrics).pendingEvent = event
            }
            // Frame counts add up across calls: 5 dropped frames so far plus 3 in these stats
            // gives 8.
            20 -> {
                val stats = target as DecoderStats
                val metrics = listener as PlaybackMetrics
                metrics.droppedFrames += stats.droppedFrames
                metrics.playedFrames += stats.playedFrames
            }
            else -> {
                // Any other kind, such as 21 from the last constructor, copies the sink's type
                // into errorType.
                val sink = target as SensorEventSink
                (listener as PlaybackMetrics).errorType = sink.type
            }
        }
    }

    /**
     * Closes the scanner once the task completes, whatever its outcome.
     */
    override fun onComplete(task: Task<Any?>) {
        val scanner = target as com.google.mlkit.vision.barcode.BarcodeScanner
        scanner.close()
    }

    /**
     * Kind 1 serves the web view's channel; any other kind serves sensor sampling-period calls.
     */
    override fun onMethodCall(call: MethodCall, sink: Result) {
        when (kind) {
            1 -> {
                val webView = (target as InAppWebViewPlatformView).webView
                when (call.method) {
                    "getUrl" -> {
                        val url = webView.url
                        sink.success(url)
                        return
                    }
                    "goBack" -> {
                        // Back and forward do nothing when there is no history in that direction,
                        // but they still report success.
                        if (webView.canGoBack()) {
                            webView.goBack()
                        }
                        sink.success(null)
                        return
                    }
                    "reload" -> {
                        webView.reload()
                        sink.success(null)
                        return
                    }
                    "goForward" -> {
                        if (webView.canGoForward()) {
                            webView.goForward()
                        }
                        sink.success(null)
                        return
                    }
                    "loadUrl" -> {
                        // A missing url answers with an error and loads nothing.
                        val url = call.argument("url") as String?
                            ?: return sink.error("error", "loadUrl needs a url", null)
                        webView.loadUrl(url)
                        sink.success(null)
                        return
                    }
                    "getTitle" -> {
                        val title = webView.title
                        sink.success(title)
                        return
                    }
                }
                // Method names not matched above fall through the when to notImplemented.
                sink.notImplemented()
            }
            else -> {
                val plugin = target as SensorsPlugin
                val handler: SensorStreamHandler? = when (call.method) {
                    "setAccelerationSamplingPeriod" -> plugin.accelerometerStreamHandler
                    "setMagnetometerSamplingPeriod" -> plugin.magnetometerStreamHandler
                    "setUserAccelerometerSamplingPeriod" -> plugin.userAccelStreamHandler
                    "setGyroscopeSamplingPeriod" -> plugin.gyroscopeStreamHandler
                    "setBarometerSamplingPeriod" -> plugin.barometerStreamHandler
                    else -> null
                }
                if (handler != null) {
                    // The call's arguments must be a bare Int, which becomes the new sampling
                    // period.
                    handler.samplingPeriod = call.arguments as Int
                    // Without a registered listener, the new period is only stored.
                    val sensorManager = handler.sensorManager
                    val listener = handler.sensorEventListener
                    // Re-register so the new sampling period takes effect
                    if (listener != null) {
                        sensorManager.unregisterListener(listener)
                        sensorManager.registerListener(handler.sensorEventListener, handler.sensor, handler.samplingPeriod)
                    }
                }
                // Recognised methods answer success even when nothing was re-registered; all other
                // names get notImplemented.
                if (handler != null) {
                    sink.success(null)
                } else {
                    sink.notImplemented()
                }
            }
        }
    }

    /**
     * Kind 5 passes a scan result to ScanSuccessHandler; any other kind hands the value to
     * ValueMapper.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            5 -> (target as ScanSuccessHandler).invoke(result)
            else -> (target as ValueMapper).invoke(result)
        }
    }

    /**
     * Connects a future's completer to its source; the returned string serves as the future's
     * debug label.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (kind) {
            // Kind 10 resolves the completer when the job finishes, through IndexedCallback kind
            // 18.
            10 -> {
                (target as CompletableJob).invokeOnCompletion(IndexedCallback(completer, 18))
                return "Job.asListenableFuture"
            }
            else -> {
                val source = target as CameraPresenceSource
                // Other kinds launch FetchDataCoroutine in the presence source's scope and give it
                // the completer to resolve.
                CoroutineLauncher.launch(source.scope as CoroutineScope, null, null, FetchDataCoroutine(source, completer, null), 3)
                return "FetchData for PipeCameraPresence0"
            }
        }
    }

    /**
     * Applies a zoom ratio to the scanner's camera. A NoCameraException returns false, and the
     * result is true even when the camera has no zoom control.
     */
    override fun setZoom(zoomLevel: Float): Boolean {
        val plugin = target as ScannerPlugin
        return try {
            val detector = plugin.detector!!
            val floatValue = zoomLevel.toDouble()
            val camera = detector.camera ?: throw NoCameraException()
            val control = camera.getControl()
            if (control != null) {
                (control as ZoomControl).setZoomRatio(floatValue.toFloat())
            }
            true
        } catch (e: NoCameraException) {
            false
        }
    }

    /**
     * Builds a kind 21 dispatcher with the sink as target, so invoke copies sink.type into
     * PlaybackMetrics.errorType; the other arguments are not kept.
     */
    constructor(
        eventSink: AnalyticsEventTime,
        requestBody: LoadInfo,
        sink: SensorEventSink,
        error: IOException,
        canceled: Boolean,
    ) : this(sink, 21)
}
