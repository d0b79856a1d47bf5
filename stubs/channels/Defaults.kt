// Stand-in for kotlinx.coroutines' Channel.CHANNEL_DEFAULT_CAPACITY (renamed copy), read from the same property.
package channels

object Defaults {
    @JvmField
    val defaultCapacity: Int = Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64)
}
