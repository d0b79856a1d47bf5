package app.channel

import android.os.Handler
import android.os.Looper
import app.net.DispatchRunnable
import channel.MethodResultSink

/** A method result that answers through its delegate on the main thread. */
open class ReplyResult(val delegate: Any?) : MethodResultSink {
    private val handler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) {
        handler.post { (delegate as MethodResultSink).success(result) }
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        handler.post(DispatchRunnable(this, errorCode, errorMessage, errorDetails, 11))
    }

    override fun notImplemented() {
        handler.post { (delegate as MethodResultSink).notImplemented() }
    }
}
