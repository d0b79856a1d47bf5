// Stand-in for kotlinx.coroutines' BufferedChannel (renamed copy); buffers in a real kotlinx channel of
// the same capacity, overflow policy and undelivered-element callback.
package channels

import kotlinx.coroutines.channels.Channel as KChannel

open class Channel protected constructor(
    capacity: Int,
    onBufferOverflow: BufferOverflow,
    onUndeliveredElement: ((Any?) -> Any?)?,
) : SendChannel {
    constructor(capacity: Int, onUndeliveredElement: ((Any?) -> Any?)?) :
        this(capacity, BufferOverflow.SUSPEND, onUndeliveredElement)

    private val buffer = KChannel<Any?>(
        capacity,
        kotlinx.coroutines.channels.BufferOverflow.valueOf(onBufferOverflow.name),
        onUndeliveredElement?.let { f -> { e: Any? -> f.invoke(e); Unit } },
    )

    override fun trySend(element: Any?): Any = if (buffer.trySend(element).isSuccess) Unit else Suspended()

    override suspend fun send(element: Any?) = buffer.send(element)

    suspend fun receive(): Any? = buffer.receive()
}
