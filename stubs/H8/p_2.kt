// Stand-in for a Flutter/Pigeon reply (obfuscated name).
package H8

fun interface p_2 {
    fun success(value: Any?)
}
