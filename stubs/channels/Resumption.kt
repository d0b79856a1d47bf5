// Stand-in for the coroutine body of kotlinx.coroutines' trySendBlocking (renamed copy): sends the
// element, waiting for room, and gives the result.
package channels

class Resumption(private val channel: SendChannel, private val element: Any?, continuation: Any?) {
    suspend fun invoke(): Outcome {
        channel.send(element)
        return Outcome(Unit)
    }
}
