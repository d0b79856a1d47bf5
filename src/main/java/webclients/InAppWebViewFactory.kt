package webclients

import android.content.Context
import app.channels.InAppWebViewPlatformView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Makes the in-app web view for the Dart side's platform view; its creation params may hold "url". */
class InAppWebViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        InAppWebViewPlatformView(context, viewId, messenger, (args as? Map<*, *>)?.get("url") as String?)

    companion object {
        const val VIEW_TYPE = "com.morna.hubmy/inapp_webview"
    }
}
