// Stand-in for CameraX's Logger / camera-pipe's Log level checks: level checks and logging through
// android.util.Log.
package app.codecs

import android.util.Log

object DebugLogger {
    @JvmStatic
    fun isDebugEnabled(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)

    @JvmStatic
    fun isErrorEnabled(): Boolean = Log.isLoggable("CXCP", Log.ERROR)

    @JvmStatic
    fun isLoggable(): Boolean = isErrorEnabled()

    @JvmStatic
    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)

    // Log tags are at most 23 characters.
    @JvmStatic
    fun tag(tag: String): String = tag.take(23)

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag(tag), message)
    }
}
