// Stand-in for Jetpack DataStore preferences (obfuscated names): e_2 is Preferences.Key, b_2 is MutablePreferences.
package Y0

data class e_2<T>(@JvmField val a: String)

class b_2 {
    private val values = LinkedHashMap<e_2<*>, Any>()

    /** asMap: a read-only snapshot. */
    fun a(): Map<e_2<*>, Any> = java.util.Collections.unmodifiableMap(LinkedHashMap(values))

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: e_2<T>): T? = values[key] as T?

    /** remove */
    fun d(key: e_2<*>) {
        values.remove(key)
    }

    /** set */
    fun <T> e(key: e_2<T>, value: T) {
        values[key] = value as Any
    }

    /** setUnchecked */
    fun <T> f(key: e_2<T>, value: T) = e(key, value)
}
