// Stand-in for kotlinx.coroutines' ConflatedBufferedChannel (renamed copy): a channel that drops the
// oldest or the latest element when full instead of suspending.
package channels

import functions.Function

class ConflatedChannel(capacity: Int, onBufferOverflow: BufferOverflow, onUndeliveredElement: Function?) :
    Channel(capacity, onBufferOverflow, onUndeliveredElement)
