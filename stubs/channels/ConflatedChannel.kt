// Stand-in for kotlinx.coroutines' ConflatedBufferedChannel (renamed copy): a channel that drops the
// oldest or the latest element when full instead of suspending.
package channels

class ConflatedChannel(capacity: Int, onBufferOverflow: BufferOverflow, onUndeliveredElement: ((Any?) -> Any?)?) :
    Channel(capacity, onBufferOverflow, onUndeliveredElement)
