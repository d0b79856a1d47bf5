// Stand-in for the Flutter engine: no Dart VM runs; its messenger holds the platform side's handlers
// and lets a Dart-side player (the example, tests) send calls and listen on channels; its renderer is the
// texture registry.
package io.flutter.embedding.engine

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry

class DartMessenger : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.MessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.MessageHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Platform to Dart: goes to the Dart side's listener on the channel; no listener, no reply. */
    override fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
        val handler = dartHandlers[channel]
        if (handler != null) handler.onMessage(message, reply ?: {}) else reply?.invoke(null)
    }

    /** The Dart side's listener for messages the platform sends on a channel. */
    fun setDartHandler(channel: String, handler: BinaryMessenger.MessageHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /**
     * Dart to platform: false when nothing handles the channel. As in Flutter, what the handler throws is logged and
     * answered with an empty reply.
     */
    fun dispatchFromDart(channel: String, message: Any?, reply: (Any?) -> Unit): Boolean {
        val handler = handlers[channel] ?: return false
        try {
            handler.onMessage(message, reply)
        } catch (e: Exception) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e)
            reply(null)
        }
        return true
    }
}

/** The engine's texture registry: each surface producer gets the next texture id. */
class FlutterRenderer : TextureRegistry {
    private var nextId = 0L

    override fun createSurfaceProducer(): TextureRegistry.SurfaceProducer = TextureRegistry.SurfaceTextureProducer(nextId++)
}

class FlutterEngine(context: Context) {
    val dartExecutor = DartMessenger()
    val renderer = FlutterRenderer()
    val platformViewsController = PlatformViewRegistry(context, dartExecutor)
}
