// Stand-in for media3's ExtractorInput (obfuscated name) over bytes in memory: l is peekFully,
// b is advancePeekPosition; at the end of input they give false where allowed, else throw EOFException.
package U1

import java.io.EOFException

class l_2(private val data: ByteArray) {
    private var peekPosition = 0

    fun l(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        if (!b(length, allowEndOfInput)) return false
        System.arraycopy(data, peekPosition - length, target, offset, length)
        return true
    }

    fun b(length: Int, allowEndOfInput: Boolean): Boolean {
        if (peekPosition + length > data.size) {
            if (allowEndOfInput && peekPosition == data.size) return false
            throw EOFException()
        }
        peekPosition += length
        return true
    }
}
