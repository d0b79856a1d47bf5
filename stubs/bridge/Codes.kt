// Stand-in for obfuscated code constants read by FieldExtractor kinds 8-10.
package bridge

object ReplyCodes {
    @JvmField
    val value = 0
}

object ChannelCodes {
    @JvmField
    val value = 1
}

object MessageCodes {
    @JvmField
    val value = 2
}
