// Stand-in for media3's ParsableByteArray (obfuscated name): J is reset, B readUnsignedInt, m readInt,
// F readUnsignedLongToLong, all big-endian from the array a.
package app.camera

class q_2(limit: Int) {
    @JvmField
    var a = ByteArray(limit)
    private var position = 0

    fun J(limit: Int) {
        if (a.size < limit) a = ByteArray(limit)
        position = 0
    }

    private fun read(count: Int): Long {
        var value = 0L
        repeat(count) { value = (value shl 8) or (a[position++].toLong() and 0xFF) }
        return value
    }

    fun B(): Long = read(4)

    fun m(): Int = read(4).toInt()

    fun F(): Long = read(8).also { check(it >= 0) { "Top bit not zero: $it" } }
}
