/*
 * Hosts an Android WebView as a Flutter platform view. The init block configures the view,
 * attaches the client adapters and loads an optional starting URL. A method channel for this view
 * forwards Flutter calls to PluginDispatcher kind 1, which drives the same webView.
 */
package app.channels

import android.content.Context
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import webclients.WebChromeClientAdapter
import webclients.WebViewClientAdapter

class InAppWebViewPlatformView(
    context: Context,
    id: Int,
    messenger: BinaryMessenger,
    url: String?,
) : PlatformView {
    @JvmField
    val webView = WebView(context)

    @JvmField
    val methodChannel = MethodChannel(
        messenger,
        com.cloudwebrtc.webrtc.record.b_2.i(id, "com.morna.hubmy/inapp_webview_")
    )

    override fun getView(): View = webView

    /**
     * Settings and clients are set before the first loadUrl, so the initial page already uses
     * them.
     */
    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(false)
            allowFileAccess = false
        }

        webView.webViewClient = WebViewClientAdapter(this, 1)
        webView.webChromeClient = WebChromeClientAdapter(this, 1)

        // A null url leaves the view blank until a loadUrl call arrives over the channel.
        url?.let { webView.loadUrl(it) }

        methodChannel.setMethodCallHandler(PluginDispatcher(this, 1))
    }

    /**
     * The handler is cleared as well, so later channel calls no longer reach the destroyed
     * WebView.
     */
    override fun dispose() {
        webView.stopLoading()
        webView.destroy()
        methodChannel.setMethodCallHandler(null)
    }
}
