// Stand-in for kotlinx.coroutines.channels.SendChannel (renamed copy). trySend gives Unit when the
// element went in and a Suspended when a send would have to wait.
package channels

interface SendChannel {
    fun trySend(element: Any?): Any

    suspend fun send(element: Any?)
}
