package webclients

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import app.channels.InAppWebViewPlatformView

/** Keeps the in-app web view's navigation inside it (kind 1: the platform view). */
class WebViewClientAdapter(owner: InAppWebViewPlatformView, kind: Int) : WebViewClient()

/** The in-app web view's chrome client (kind 1: the platform view): with one set, JavaScript dialogs show. */
class WebChromeClientAdapter(owner: InAppWebViewPlatformView, kind: Int) : WebChromeClient()
