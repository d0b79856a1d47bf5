/*
 * Builds one OkHttp client from a base URL, timeouts and an optional request hook, and keeps it
 * with the parsed URL, a listener and the protobuf media type. DispatchRunnable's tag 0 takes the
 * client from here.
 */
package app.net

import app.actions.HookAction
import app.concurrent.NamedThreadFactory
import app.hooks.RequestHook
import app.rpc.Listener
import java.time.Duration
import java.util.Collections
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

class HttpClientHolder {
    val enabled: Boolean
    val client: OkHttpClient
    val url: HttpUrl
    val listener: Listener?
    val mediaType: MediaType?

    constructor(
        HttpURL: String,
        connectTimeout: Long,
        writeTimeout: Long,
        rpcListener: Listener?,
        requestHook: RequestHook?,
        context: SSLContext?,
    ) {
        // Timeouts arrive in nanoseconds and become milliseconds capped at Int.MAX_VALUE:
        // 5_000_000_000 ns gives 5000 ms, and 999_999 ns truncates to 0, which OkHttp treats as no
        // timeout.
        val connectTimeoutMS = Math.min(
            Duration.ofNanos(connectTimeout).toMillis(), Int.MAX_VALUE.toLong()
        ).toInt()
        val writeTimeoutMS = Math.min(
            Duration.ofNanos(writeTimeout).toMillis(), Int.MAX_VALUE.toLong()
        ).toInt()
        val keepAliveTime = 1L * 60


        // With no core threads and a SynchronousQueue, a call that finds no idle thread gets a new
        // one, and idle threads end after 60 seconds.
        val executor = ThreadPoolExecutor(
            0, Int.MAX_VALUE, keepAliveTime, TimeUnit.SECONDS, SynchronousQueue(),
            NamedThreadFactory(1)
        )
        val dispatcher = Dispatcher(executor)
        enabled = true

        val okHttpBuilder = OkHttpClient.Builder()
        okHttpBuilder.dispatcher(dispatcher)

        okHttpBuilder.writeTimeout(Duration.ofMillis(writeTimeoutMS.toLong()))
        okHttpBuilder.connectTimeout(Duration.ofMillis(connectTimeoutMS.toLong()))

        if (requestHook != null) {
            val interceptor = CallbackInterceptor(requestHook, HookAction(14))
            okHttpBuilder.addInterceptor(interceptor)
        }
        if (HttpURL.startsWith("http://")) {
            val connectionSpecs: List<ConnectionSpec> =
                Collections.singletonList(ConnectionSpec.CLEARTEXT)
            okHttpBuilder.connectionSpecs(connectionSpecs)
        }
        client = okHttpBuilder.build()
        // toHttpUrl throws IllegalArgumentException on an unparseable URL, after the client has
        // already been built.
        url = HttpURL.toHttpUrl()
        var parsedType: MediaType? = null
        try {
            parsedType = "application/x-protobuf".toMediaType()
        } catch (e: IllegalArgumentException) {
            // an unparseable type leaves mediaType null
        }
        mediaType = parsedType
        listener = rpcListener
    }
}
