// Stand-in for Flutter's EventChannel, its StreamHandler and its EventSink: the Dart side sends "listen"
// and "cancel" method calls; events go back over the messenger as [event], errors as [code, message,
// details]. As in Flutter, a "listen" while a stream is active cancels that stream first.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        MethodChannel(messenger, name).setMethodCallHandler(handler?.let { h ->
            var active = false
            MethodChannel.MethodCallHandler { call, sink ->
                when (call.method) {
                    "listen" -> {
                        if (active) h.onCancel(null)
                        active = true
                        h.onListen(call.arguments, object : EventSink {
                            override fun success(event: Any?) = messenger.send(name, listOf(event), null)
                            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                                messenger.send(name, listOf(errorCode, errorMessage, errorDetails), null)
                        })
                        sink.success(null)
                    }
                    "cancel" -> {
                        active = false
                        h.onCancel(call.arguments)
                        sink.success(null)
                    }
                    else -> sink.notImplemented()
                }
            }
        })
    }
}
