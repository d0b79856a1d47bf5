// Stand-in for DataStore preference helpers: read with a default, and the string-set key factory.
package common

import Y0.b_2
import Y0.e_2

object Prefs {
    fun <T> getOrDefault(prefs: b_2, key: e_2<T>, default: T): T = prefs[key] ?: default
}

object PrefKeys {
    fun setKey(name: String): e_2<Set<String>> = e_2(name)
}
