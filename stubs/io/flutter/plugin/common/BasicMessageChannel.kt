// Stand-in for Flutter's BasicMessageChannel: sends a message over the messenger on a named channel and
// hands the Dart side's answer to the reply.
package io.flutter.plugin.common

import app.webview.MessageCodec
import app.webview.ReplyHandler

class BasicMessageChannel(private val messenger: BinaryMessenger, private val name: String, codec: Any?, taskQueue: Any?) {
    private val codec = codec as MessageCodec

    fun send(message: List<Any?>, reply: ReplyHandler) {
        messenger.send(name, codec.encode(message)) { reply.reply(codec.decode(it)) }
    }
}
