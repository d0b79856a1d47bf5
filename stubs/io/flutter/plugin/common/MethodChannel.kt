// Stand-in for Flutter's MethodChannel, its handler and its Result. A reply travels as Flutter's
// envelopes do: [result] for success, [code, message, details] for an error, null for not implemented.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, sink: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.MessageHandler { message, reply ->
                val sink = object : Result {
                    override fun success(result: Any?) = reply(listOf(result))
                    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                        reply(listOf(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = reply(null)
                }
                try {
                    h.onMethodCall(message as MethodCall, sink)
                } catch (e: RuntimeException) {
                    sink.error("error", e.message, null)
                }
            }
        })
    }
}
