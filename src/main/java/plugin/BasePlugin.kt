package plugin

import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import cursor.ContactCursorHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.ExecutorService

/**
 * One plugin call: [execute] runs on the executor; replies go back on the main thread. A thrown
 * exception becomes an error reply with its message.
 */
abstract class BasePlugin(protected val context: Context, private val executor: ExecutorService) {
    protected val handler = Handler(Looper.getMainLooper())

    abstract fun execute(call: MethodCall, reply: Result)

    fun handle(call: MethodCall, reply: Result) {
        executor.execute {
            try {
                execute(call, reply)
            } catch (e: Exception) {
                fail(e.message ?: e.toString(), reply)
            }
        }
    }

    protected fun succeed(reply: Result, value: Any?) {
        handler.post { reply.success(value) }
    }

    protected fun fail(message: String, reply: Result) {
        handler.post { reply.error("error", message, null) }
    }
}

fun Cursor.long(column: String): Long? = ContactCursorHelper.getLongOrNull(this, column)

fun Cursor.string(column: String): String? = ContactCursorHelper.getStringOrNull(this, column)
