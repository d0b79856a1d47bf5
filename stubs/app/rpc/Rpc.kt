// Stand-in for the protobuf-over-HTTP RPC client's listener and response callback types.
package app.rpc

interface Listener

/** Takes a call's outcome: an okhttp Response, or the IOException that ended the call. */
fun interface ResponseCallback {
    fun accept(value: Any?)
}
