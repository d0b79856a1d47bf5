// Stand-in for the Flutter embedding's BinaryMessenger: it holds handlers by channel name and passes
// messages, replies and events as plain objects (no byte codec).
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?)

    fun setMessageHandler(channel: String, handler: MessageHandler?)
}
