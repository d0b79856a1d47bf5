// Stand-in for firebase-encoders' ObjectEncoder (obfuscated name): encodes a value into a context.
package L5

interface d_2 {
    fun encode(value: Any?, ctx: Any?)
}
