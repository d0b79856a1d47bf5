// Stand-in for a DataStore preference helper: read with a default.
package common

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

object Prefs {
    fun <T> getOrDefault(prefs: MutablePreferences, key: Preferences.Key<T>, default: T): T = prefs[key] ?: default
}
