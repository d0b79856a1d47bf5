// Stand-in for webview_flutter_android's pigeon glue: the WebViewClient proxy, its API and registrar,
// the instance manager and the message codec. The client's callbacks run on the main thread and
// call the Dart side's WebViewClient through DispatchRunnable (tags 3 to 6).
package app.webview

import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.net.DispatchRunnable
import app.support.ResultCallback
import java.util.IdentityHashMap

/** Flutter's MessageCodec: the stand-in messenger passes plain objects, so they go as they are. */
class MessageCodec {
    fun encode(message: Any?): Any? = message

    fun decode(message: Any?): Any? = message
}

/** Holds the messenger (primary), the instance manager (secondary) and the codec, made when first asked. */
class ProxyApiRegistrar(val primary: Any?, val secondary: Any?) {
    private val codec by lazy { MessageCodec() }

    fun getLazyInstance(): Any? = codec

    fun runOnMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}

class WebViewClientProxyApi(val registrar: ProxyApiRegistrar)

/** Pairs the host's objects with the identifiers the Dart side knows them by. */
class InstanceManager {
    private val identifiers = IdentityHashMap<Any, Long>()

    fun addHostCreatedInstance(instance: Any): Long = identifiers.getOrPut(instance) { identifiers.size.toLong() }

    fun containsInstance(instance: Any?): Boolean = identifiers.containsKey(instance)
}

/** The reply to a pigeon callback: a list of one is success, of three an error, anything else a lost channel. */
class ReplyHandler(private val callback: ResultCallback, kind: Int) {
    fun reply(reply: Any?) {
        callback(
            when {
                reply is List<*> && reply.size > 1 ->
                    Result.failure(IllegalStateException("${reply[0]}: ${reply[1]} ${reply[2]}"))
                reply is List<*> -> Result.success(Unit)
                else -> Result.failure(IllegalStateException("channel-error: Unable to establish connection on channel"))
            }
        )
    }
}

class WebViewClientProxy(val api: WebViewClientProxyApi) : WebViewClient() {
    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) =
        api.registrar.runOnMainThread(DispatchRunnable(this, view, dontResend, resend, 3))

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) =
        api.registrar.runOnMainThread(DispatchRunnable(this, view, handler, error, 4))

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
        api.registrar.runOnMainThread(DispatchRunnable(this, view, request, error, 5))

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) =
        api.registrar.runOnMainThread(DispatchRunnable(this, view, request, errorResponse, 6))
}
