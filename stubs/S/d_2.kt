// Stand-in for an obfuscated helper that derives an API argument from a context: the application context.
package S

import android.content.Context

object d_2 {
    fun a(context: Context): Any = context.applicationContext
}
