// Stand-in for firebase-encoders' ObjectEncoder (renamed copy): encodes a value into a target.
package encoders

interface Encoder {
    fun encode(value: Any?, target: Any?)
}
