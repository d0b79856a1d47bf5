/*
 * Wraps a method result so each answer is posted to the main looper and only then forwarded to the
 * delegate; the delegate must be a MethodChannel.Result, or the cast fails when the post runs.
 */
package app.channel

import android.os.Handler
import android.os.Looper
import app.net.DispatchRunnable
import io.flutter.plugin.common.MethodChannel.Result

/** A method result that answers through its delegate on the main thread. */
open class ReplyResult(val delegate: Any?) : Result {
    private val handler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) {
        handler.post { (delegate as Result).success(result) }
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        // Errors go through DispatchRunnable, which is given this wrapper and the three error
        // values.
        handler.post(DispatchRunnable(this, errorCode, errorMessage, errorDetails, 11))
    }

    override fun notImplemented() {
        handler.post { (delegate as Result).notImplemented() }
    }
}
