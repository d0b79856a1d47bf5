// Stand-in for the Flutter embedding's platform views: a factory per view type, views created and
// disposed by the Dart side over the "flutter/platform_views" channel ({id, viewType, params}).
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry(private val context: Context, messenger: BinaryMessenger) {
    private val factories = HashMap<String, PlatformViewFactory>()
    val views = HashMap<Int, PlatformView>()

    init {
        MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(MethodCallHandler { call, sink ->
            val id = call.argument<Number>("id")!!.toInt()
            when (call.method) {
                "create" -> {
                    val factory = factories[call.argument<String>("viewType")]
                    if (factory == null) {
                        sink.error("error", "No factory for view type " + call.argument<String>("viewType"), null)
                    } else {
                        // Flutter first decodes params with the factory's create-args codec and
                        // refuses an id already in use; this stub passes params as sent and
                        // replaces any view under that id.
                        views[id] = factory.create(context, id, call.argument<Any>("params"))
                        sink.success(id)
                    }
                }
                "dispose" -> {
                    views.remove(id)?.dispose()
                    sink.success(null)
                }
                else -> sink.notImplemented()
            }
        })
    }

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}
