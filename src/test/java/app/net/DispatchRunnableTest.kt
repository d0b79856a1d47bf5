/*
 * Robolectric tests for several app classes: DispatchRunnable in its HTTP, link-opening,
 * ringtone-picker forms, webview client proxies, result wrappers that hop threads, and a camera
 * capture callback wrapper. inner records every success or error in calls, together with the
 * thread it ran on, so tests check both the payload and main-thread delivery. Robolectric's main
 * looper is paused, so tests call idle() to run posted work before asserting.
 */
package app.net

import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.RingtoneManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import app.activity.RequestState
import app.activity.ResultSink
import app.camera2.CaptureCallbackImpl
import app.channel.ReplyResult
import app.rpc.ResponseCallback
import app.webview.InstanceManager
import app.webview.ProxyApiRegistrar
import app.webview.WebViewClientProxy
import app.webview.WebViewClientProxyApi
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import io.flutter.embedding.engine.DartMessenger
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.ConnectionSpec
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.TotalCaptureResultBuilder

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private val mainThread = Looper.getMainLooper().thread
    private val calls = mutableListOf<List<Any?>>()

    /**
     * Each recorded entry ends with the current thread, which tests compare with mainThread.
     */
    private val inner = object : ReplyResult(null) {
        override fun success(result: Any?) { calls += listOf("success", result, Thread.currentThread()) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            calls += listOf(errorCode, errorMessage, errorDetails, Thread.currentThread())
        }
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun httpCallCarriesHeadersAndReachesCallbacks() {
        val server = MockWebServer()
        // Port 0 lets the system pick a free loopback port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        server.enqueue(MockResponse.Builder().body("pong").build())
        val seen = mutableListOf<Request>()
        // The fifth argument receives each outgoing request; seen collects them.
        val holder = HttpClientHolder(server.url("/").toString(), 5_000_000_000, 999_999, null, { seen += it }, null)
        val outcomes = LinkedBlockingQueue<Any>()
        // One callback serves both outcomes, so the queue holds either a Response or an
        // IOException.
        val callback = ResponseCallback { outcomes.put(it!!) }
        val builder = Request.Builder().url(holder.url.resolve("rpc")!!)
        // Two accepts give two separate X-Tag header values; the second does not replace the
        // first.
        HeaderConsumer(builder, "X-Tag").apply { accept("a"); accept("b") }

        DispatchRunnable(holder, builder, callback, callback, 0).run()
        // The outcome may arrive on another thread, so the test waits up to 10 seconds for it.
        val response = outcomes.poll(10, TimeUnit.SECONDS) as Response
        assertEquals("pong", response.body.string())
        assertEquals(listOf("a", "b"), server.takeRequest().headers.values("X-Tag"))
        assertEquals(listOf("a", "b"), seen.single().headers("X-Tag"))

        // With the server closed, the call fails with an IOException. seen still grows to 2, so
        // the hook runs before the network attempt.
        server.close()
        DispatchRunnable(holder, builder, callback, callback, 0).run()
        assertTrue(outcomes.poll(10, TimeUnit.SECONDS) is IOException)
        assertEquals(2, seen.size)
    }

    @Test
    fun clientSettingsFollowTheHolderArguments() {
        val plain = HttpClientHolder("http://127.0.0.1:1/", 5_000_000_000, 999_999, null, null, null)
        // 5_000_000_000 becomes 5000 ms, so this argument is read as nanoseconds.
        assertEquals(5000, plain.client.connectTimeoutMillis)
        // 999_999 is under a millisecond and becomes 0.
        assertEquals(0, plain.client.writeTimeoutMillis)
        // An http URL gets cleartext only; the https holder below gets more than one spec.
        assertEquals(listOf(ConnectionSpec.CLEARTEXT), plain.client.connectionSpecs)
        // With a null fifth argument, no interceptor is added.
        assertTrue(plain.client.interceptors.isEmpty())
        assertEquals("application/x-protobuf", plain.mediaType.toString())
        val secure = HttpClientHolder("https://127.0.0.1/", Long.MAX_VALUE, 0, null, {}, null)
        // Long.MAX_VALUE is clamped to Int.MAX_VALUE milliseconds.
        assertEquals(Int.MAX_VALUE, secure.client.connectTimeoutMillis)
        assertTrue(secure.client.connectionSpecs.size > 1)
        assertEquals(1, secure.client.interceptors.size)
    }

    @Test
    fun openLinkStartsViewerThenDeliversResult() {
        val activity = activity()
        val uri = Uri.parse("https://example.org/page")
        // Tag 1 opens the Uri with ACTION_VIEW and then reports success with null on the main
        // thread.
        activity.runOnUiThread(DispatchRunnable(activity, uri, ResultSink(), ReplyResult(inner), 1))
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(uri, started.data)
        assertEquals(listOf("success", null, mainThread), calls.single())
    }

    @Test
    fun ringtonePickerTypesAndExistingUri() {
        val activity = activity()
        // Type names match regardless of case; an unrecognised name ("music") falls back to
        // TYPE_ALL.
        val cases = listOf("ALARM" to RingtoneManager.TYPE_ALARM, "Ringtone" to RingtoneManager.TYPE_RINGTONE,
            "notification" to RingtoneManager.TYPE_NOTIFICATION, "music" to RingtoneManager.TYPE_ALL)
        for ((type, expected) in cases) {
            // The TYPE_ALL case passes no existingUri, so the extra is expected to be null.
            val args = if (expected == RingtoneManager.TYPE_ALL) mapOf() else mapOf("existingUri" to "content://media/1")
            // The request code comes from RequestState.
            activity.runOnUiThread(DispatchRunnable(activity, RequestState(42), type, MethodCall("pick", args), 2))
            idle()
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(42, started.requestCode)
            val intent = started.intent
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, intent.action)
            assertEquals(expected, intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1))
            assertEquals(args["existingUri"]?.let(Uri::parse), intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri::class.java))
            // The existing-URI extra is present even when its value is null.
            assertTrue(intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
            assertTrue(intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false))
            assertTrue(intent.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false))
        }
    }

    @Test
    fun webViewClientCallbacksReachDartOnlyForKnownInstances() {
        val messenger = DartMessenger()
        val manager = InstanceManager()
        // Both proxies share one registrar manager, but only known is registered with it.
        val known = WebViewClientProxy(WebViewClientProxyApi(ProxyApiRegistrar(messenger, manager)))
        val unknown = WebViewClientProxy(WebViewClientProxyApi(ProxyApiRegistrar(messenger, manager)))
        manager.addHostCreatedInstance(known)
        val sent = linkedMapOf<String, Any?>()
        val prefix = "dev.flutter.pigeon.webview_flutter_android.WebViewClient."
        for (name in listOf("onFormResubmission", "onReceivedSslError", "onReceivedRequestError", "onReceivedHttpError")) {
            // Each handler stores the message under its method name and replies with a one-element
            // success list.
            messenger.setDartHandler(prefix + name) { message, reply -> sent[name] = message; reply(listOf(null)) }
        }
        val view = WebView(activity())
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://example.org/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "lookup"
        }
        val handler = object : SslErrorHandler() {}
        val sslError = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), "https://example.org/")
        val response = WebResourceResponse("text/plain", "utf-8", 500, "Server Error", mapOf(), null)
        val (dontResend, resend) = List(2) { Message.obtain() }
        // unknown runs first, so an empty sent map after it proves it reached no Dart handler.
        for (proxy in listOf(unknown, known)) {
            proxy.onFormResubmission(view, dontResend, resend)
            proxy.onReceivedSslError(view, handler, sslError)
            proxy.onReceivedError(view, request, error)
            proxy.onReceivedHttpError(view, request, response)
            idle()
            if (proxy === unknown) {
                assertTrue(sent.isEmpty())
                // Each of the four callbacks on the unregistered proxy logs one
                // missing-instance-error.
                assertEquals(4, ShadowLog.getLogsForTag("ErrorMessages").count { it.msg.startsWith("missing-instance-error") })
            }
        }
        // Each message to Dart lists the proxy, the view, then the callback's own arguments;
        // onReceivedError goes to onReceivedRequestError.
        assertEquals(listOf(listOf(dontResend, resend), listOf(handler, sslError), listOf(request, error), listOf(request, response))
            .map { listOf(known, view) + it }, sent.values.toList())
    }

    @Test
    fun errorsAreForwardedOnTheMainThread() {
        val events = mutableListOf<Any?>()
        val sink = object : EventSink {
            override fun success(event: Any?) {}
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                events.add(listOf(errorCode, errorMessage, errorDetails, Thread.currentThread()))
            }
        }
        // All three calls happen off the main thread.
        val worker = Thread {
            AnyThreadResult(inner).error("r", "result", 7)
            AnyThreadSink(sink).error("s", null, null)
            ReplyResult(inner).error(null, "wrapped", mapOf("k" to 1))
        }
        worker.start()
        worker.join()
        // Nothing is delivered before idle(), so the wrappers post to the main looper instead of
        // calling through directly.
        assertTrue(calls.isEmpty())
        idle()
        // AnyThreadResult and ReplyResult both reach inner on the main thread, in call order.
        assertEquals(listOf(listOf("r", "result", 7, mainThread), listOf(null, "wrapped", mapOf("k" to 1), mainThread)), calls)
        assertEquals(listOf(listOf("s", null, null, mainThread)), events)
    }

    @Test
    fun captureCallbacksReachTheDelegate() {
        val seen = mutableListOf<Any>()
        val delegate = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                seen.addAll(listOf(session, request, result))
            }
            override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                seen.addAll(listOf(session, request, failure))
            }
        }
        // CameraCaptureSession is abstract, so a concrete implementation class is created through
        // Shadow.
        val session = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") as CameraCaptureSession
        val request = Shadow.newInstanceOf(CaptureRequest::class.java)
        val result = TotalCaptureResultBuilder.newBuilder().build()
        val failure = Shadow.newInstanceOf(CaptureFailure::class.java)
        // The executor runs each task inline, so forwarding happens before the call returns.
        val callback = CaptureCallbackImpl(delegate) { it.run() }
        callback.onCaptureCompleted(session, request, result)
        callback.onCaptureFailed(session, request, failure)
        // Arguments are checked by identity, so the delegate gets the same objects, not copies.
        assertTrue(listOf(session, request, result, session, request, failure).zip(seen).all { it.first === it.second })
    }
}
