// Stand-in for CameraX's Logger level checks (tag "CXCP"), through android.util.Log.
package app.codecs

import android.util.Log

object DebugLogger {
    @JvmStatic
    fun isLoggable(): Boolean = Log.isLoggable("CXCP", Log.ERROR)
}
