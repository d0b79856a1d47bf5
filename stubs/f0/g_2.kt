// Stand-in for an obfuscated holder object with a shared instance in field b.
package f0

object g_2 {
    @JvmField
    val b: Any = Any()
}
