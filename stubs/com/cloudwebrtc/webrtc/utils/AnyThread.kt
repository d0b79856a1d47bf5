// Stand-in for flutter_webrtc's AnyThreadResult and AnyThreadSink: a method result and an event sink
// callable from any thread; each answer goes to the wrapped one on the main thread.
package com.cloudwebrtc.webrtc.utils

import android.os.Handler
import android.os.Looper
import app.net.DispatchRunnable
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel.Result

class AnyThreadResult(val result: Result) {
    private val handler = Handler(Looper.getMainLooper())

    fun error(code: String?, message: String?, details: Any?) {
        handler.post(DispatchRunnable(this, code, message, details, 7))
    }

    companion object {
        fun a(target: AnyThreadResult, code: String?, message: String?, details: Any?) =
            target.result.error(code, message, details)
    }
}

class AnyThreadSink(val sink: EventSink) {
    private val handler = Handler(Looper.getMainLooper())

    fun error(code: String?, message: String?, details: Any?) {
        handler.post(DispatchRunnable(this, code, message, details, 8))
    }

    companion object {
        fun b(target: AnyThreadSink, code: String?, message: String?, details: Any?) =
            target.sink.error(code, message, details)
    }
}
