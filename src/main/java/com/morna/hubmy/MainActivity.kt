package com.morna.hubmy

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: the Flutter host activity. Every channel and plugin is joined to its engine here.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
    }

    /** Action of a home-screen widget row's click. */
    val openAppFromWidgetAction = OPEN_APP_FROM_WIDGET

    companion object {
        const val OPEN_APP_FROM_WIDGET = "com.morna.hubmy.OPEN_APP_FROM_WIDGET"
    }
}
