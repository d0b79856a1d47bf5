// Stand-in for pigeon's FlutterError as a failed callback reports it: the error is made and logged.
package app.errors

import android.util.Log

object ErrorMessages {
    fun report(code: String, message: String, details: String): IllegalStateException =
        IllegalStateException("$code: $message $details".trim()).also { Log.e("ErrorMessages", it.message, it) }
}
