// Stand-in for Firebase's heartbeat info storage: the date format, the count and last-host keys, and
// the lookups of the date sets kept per user agent in DataStore preferences.
package storage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Storage {
    companion object {
        val countKey: Preferences.Key<Long> = longPreferencesKey("fire-count")

        val lastHostKey: Preferences.Key<String> = stringPreferencesKey("last-used-date")

        /** The day of [millis] in UTC. */
        @JvmStatic
        fun formatDate(millis: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

        /** The key of the set that holds [host]. */
        fun findGroupKey(prefs: MutablePreferences, host: String): Preferences.Key<*>? =
            prefs.asMap().entries.firstOrNull { (it.value as? Set<*>)?.contains(host) == true }?.key

        /** Takes [host] out of its set; an emptied set is removed. */
        @Suppress("UNCHECKED_CAST")
        fun removeHost(prefs: MutablePreferences, host: String) {
            val key = findGroupKey(prefs, host) as Preferences.Key<Set<String>>? ?: return
            val rest = HashSet(prefs[key]!!).apply { remove(host) }
            if (rest.isEmpty()) prefs.remove(key) else prefs[key] = rest
        }
    }
}
