/*
 * Builds PluginDispatcher around real targets and checks the side effects on them. The number
 * passed with the target picks the role: surface provider (12), image reader listener (14), future
 * completer for a Job (10) or camera presence (9), player listener (13 to 17), and playback
 * metrics (19, 20 and a five-argument form). ValueMapper is also covered, for kinds 0 to 4. Each
 * test builds a fresh dispatcher per event or frame, so any state lives in the target.
 */
package app.channels

import analytics.AnalyticsEventTime
import analytics.PlaybackMetrics
import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.contacts2.ValueMapper
import bridge.ContactBuilder
import camera.CapturedImage
import camera.SurfaceRequest
import capture.AutoExposureState
import capture.AutoFocusState
import capture.AutoWhiteBalanceState
import capture.CaptureResult
import capture.ImageReader
import decoder.DecoderStats
import decoder.MediaEvent
import io.flutter.view.TextureRegistry
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import loading.SensorEventSink
import metadata.CameraCaptureMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import player.AttributesEvent
import player.ConnectionEvent
import player.ListenerEvent
import player.PlayerListener
import player.ProviderEvent
import presence.CameraPresenceSource
import scanner.ScannerState
import session.CameraSession
import source.LoadInfo
import text.TextEvent
import u.ZoomValue

@RunWith(RobolectricTestRunner::class)
class DispatcherRolesTest {
    @Test
    fun surfaceRequestGetsTheProducersSurfaceAtItsResolution() {
        val producer = TextureRegistry.SurfaceTextureProducer(0)
        val request = SurfaceRequest(Size(640, 480))
        // The request receives the producer's surface, and the producer is sized to the request's
        // 640×480.
        PluginDispatcher(producer, 12).onSurfaceRequested(request)
        assertSame(producer.getSurface(), request.surface)
        assertEquals(listOf(640, 480), listOf(producer.getWidth(), producer.getHeight()))
    }

    /**
     * Only the autofocus state varies. Auto exposure and white balance always report converged,
     * and withMetadata = false gives no metadata at all.
     */
    class Frame(private val af: AutoFocusState?, private val withMetadata: Boolean = true) : CapturedImage {
        var closed = false
        override fun getMetadata() = if (!withMetadata) null else CameraCaptureMetadata(object : CaptureResult {
            override fun afState() = af
            override fun aeState() = AutoExposureState.CONVERGED
            override fun awbState() = AutoWhiteBalanceState.CONVERGED
        })
        override fun close() {
            closed = true
        }
    }

    @Test
    fun imageReaderKeepsTheThreeLatestSettledFrames() {
        val session = CameraSession(ScannerState())
        val frames = listOf(AutoFocusState.LOCKED_FOCUSED, AutoFocusState.PASSIVE_FOCUSED, AutoFocusState.LOCKED_FOCUSED,
            AutoFocusState.ACTIVE_SCAN, AutoFocusState.PASSIVE_FOCUSED).map { Frame(it) } + Frame(AutoFocusState.LOCKED_FOCUSED, false)
        // Frames 0, 1, 2 and 4 are settled. Frame 3 (ACTIVE_SCAN) and frame 5 (no metadata) are
        // closed at once. When frame 4 arrives, the buffer already holds three frames, so the
        // oldest, frame 0, is closed. The buffer ends as 4, 2, 1, newest first.
        for (frame in frames) PluginDispatcher(session, 14).onImageAvailable(object : ImageReader {
            override fun acquireLatestImage() = frame
        })
        assertEquals(listOf(true, false, false, true, false, true), frames.map { it.closed })
        assertEquals(listOf(frames[4], frames[2], frames[1]), session.imageBuffer.images.toList())
        val unwatched = CameraSession(null)
        val unwatchedFrames = List(4) { Frame(AutoFocusState.LOCKED_FOCUSED) } + Frame(AutoFocusState.ACTIVE_SCAN)
        // With a null state, four settled frames still evict and close the first one, and the
        // ACTIVE_SCAN frame is closed.
        for (frame in unwatchedFrames) PluginDispatcher(unwatched, 14).onImageAvailable(object : ImageReader {
            override fun acquireLatestImage() = frame
        })
        assertEquals(listOf(true, false, false, false, true), unwatchedFrames.map { it.closed })
    }

    @Test
    fun completersFollowTheJobAndTheCameraPresence() {
        val done = Job()
        // For a Job, role 10 gives a future that completes with Unit when the job completes. If
        // the job fails with an IOException, get throws an exception whose cause is that
        // IOException.
        val future = CallbackToFutureAdapter.getFuture(PluginDispatcher(done, 10))
        assertTrue(future.toString().contains("Job.asListenableFuture"))
        done.complete()
        assertEquals(Unit, future.get(5, TimeUnit.SECONDS))
        val failed = Job()
        val failure = CallbackToFutureAdapter.getFuture(PluginDispatcher(failed, 10))
        failed.completeExceptionally(IOException("gone"))
        assertTrue(runCatching { failure.get(5, TimeUnit.SECONDS) }.exceptionOrNull()?.cause is IOException)

        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val source = CameraPresenceSource(context, CoroutineScope(Dispatchers.Default))
        // Role 9 completes with the IDs of the cameras present, here only "0".
        val presence = CallbackToFutureAdapter.getFuture(PluginDispatcher(source, 9))
        assertEquals(listOf("0"), presence.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun playerEventsReachTheirCallbacksAndFrameCountsAddUp() {
        val heard = ArrayList<Any>()
        val listener = object : PlayerListener {
            override fun onMetadataChanged(event: ConnectionEvent) { heard.add(event) }
            override fun onAttributesChanged(event: AttributesEvent) { heard.add(event) }
            override fun onTextEvent(event: TextEvent) { heard.add(event) }
            override fun onProviderEvent(event: ProviderEvent) { heard.add(event) }
        }
        val events = listOf(ConnectionEvent(), AttributesEvent(), TextEvent(), ConnectionEvent(), ProviderEvent())
        // The event at index 3 is wrapped in MediaEvent. Listener roles 13 to 17 still deliver the
        // inner ConnectionEvent, so `heard` equals `events`.
        val targets = events.toMutableList<Any>().also { it[3] = MediaEvent(MediaEvent.Source(events[3] as ConnectionEvent)) }
        targets.forEachIndexed { i, target -> PluginDispatcher(target, 13 + i).invoke(listener) }
        assertEquals(events, heard)

        val metrics = PlaybackMetrics()
        val error = ListenerEvent()
        // Role 19 stores the error as pendingEvent. Role 20, run twice with DecoderStats(2, 30),
        // adds up to 4 dropped and 60 played frames. The five-argument form leaves errorType at 3,
        // the value given to SensorEventSink.
        PluginDispatcher(error, 19).invoke(metrics)
        repeat(2) { PluginDispatcher(DecoderStats(2, 30), 20).invoke(metrics) }
        PluginDispatcher(AnalyticsEventTime(), LoadInfo(), SensorEventSink(3), IOException(), false).invoke(metrics)
        assertEquals(listOf(error, 4, 60, 3), listOf(metrics.pendingEvent, metrics.droppedFrames, metrics.playedFrames, metrics.errorType))
    }

    @Test
    fun valueMapperKinds() {
        // Kind 0 answers true when the lambda gives null and false when it gives true. Kind 1
        // turns null into "" and passes "x" through. Kind 2 hands the lambda a ContactBuilder
        // carrying the scope. Kind 3 passes the argument through.
        assertEquals(listOf(true, false), listOf(null, true).map { v -> ValueMapper(0) { v }.invoke(1) })
        assertEquals(listOf("", "x"), listOf(null, "x").map { v -> ValueMapper(1) { v }.invoke(1) })
        val got = ArrayList<Any?>()
        ValueMapper(2) { got.add((it as ContactBuilder).scope) }.invoke(pa.l_2("scope"))
        ValueMapper(3) { got.add(it) }.invoke(5)
        assertEquals(listOf("scope", 5), got)

        val linear = ArrayList<Any?>()
        val zoom = ValueMapper(4) { linear.add(it) }
        // Kind 4 gives (ratio - min) / (max - min) clamped to 0..1. So 2 in 1..4 gives 1/3 ≈
        // 0.6667, 0.5 gives 0 and 8 gives 1. When min equals max the result is 0. A linear value
        // that is given, here 0.25, is used as it stands.
        listOf(ZoomValue(2f, 1f, 4f, null), ZoomValue(4f, 1f, 4f, null), ZoomValue(1f, 1f, 4f, null), ZoomValue(0.5f, 1f, 4f, null),
            ZoomValue(8f, 1f, 4f, null), ZoomValue(2f, 2f, 2f, null), ZoomValue(2f, 1f, 4f, 0.25f)).forEach { zoom.invoke(it) }
        assertEquals(listOf(0.6667, 1.0, 0.0, 0.0, 1.0, 0.0, 0.25), linear.map { Math.round((it as Double) * 1e4) / 1e4 })
    }
}
