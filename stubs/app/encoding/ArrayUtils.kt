// Stand-in for the library's array helper: a fixed-size list over the given items.
package app.encoding

import java.util.Arrays

object ArrayUtils {
    fun asList(vararg items: Any?): List<Any?> = Arrays.asList(*items)
}
