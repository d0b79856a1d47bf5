// Stand-in for a Kotlin stdlib collection helper (obfuscated name): maps a list through a function.
package qa

object j {
    fun <T, R> J(f: (T) -> R, list: List<T>): List<R> = list.map(f)
}
