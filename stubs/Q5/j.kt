// Stand-in for Firebase's heartbeat info storage (obfuscated name): the date format, the count and
// last-host keys, and the lookups of the date sets kept per user agent in DataStore preferences.
package Q5

import Y0.b_2
import Y0.e_2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class j {
    companion object {
        @JvmField
        val c = e_2<Long>("fire-count")

        val countKey: e_2<Long> get() = c

        val lastHostKey = e_2<String>("last-used-date")

        /** The day of [millis] in UTC. */
        @JvmStatic
        fun b(millis: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

        /** The key of the set that holds [host]. */
        fun findGroupKey(prefs: b_2, host: String): e_2<*>? =
            prefs.a().entries.firstOrNull { (it.value as? Set<*>)?.contains(host) == true }?.key

        /** Takes [host] out of its set; an emptied set is removed. */
        @Suppress("UNCHECKED_CAST")
        fun removeHost(prefs: b_2, host: String) {
            val key = findGroupKey(prefs, host) as e_2<Set<String>>? ?: return
            val rest = HashSet(prefs[key]!!).apply { remove(host) }
            if (rest.isEmpty()) prefs.d(key) else prefs.e(key, rest)
        }
    }
}
