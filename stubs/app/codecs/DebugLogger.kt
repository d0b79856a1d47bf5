// Stand-in for CameraX's Logger / camera-pipe's Log level checks: each asks android.util.Log.isLoggable.
package app.codecs

import android.util.Log

object DebugLogger {
    @JvmStatic
    fun isDebugEnabled(tag: String): Boolean = Log.isLoggable(tag, Log.DEBUG)

    @JvmStatic
    fun isErrorEnabled(): Boolean = Log.isLoggable("CXCP", Log.ERROR)
}
