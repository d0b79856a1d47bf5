package com.morna.hubmy

import barcode.ScannerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import sensors.SensorsPlugin
import webclients.InAppWebViewFactory

/**
 * The app's start: the Flutter host activity. Every channel and plugin is joined to its engine here.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.platformViewsController.registerViewFactory(
            InAppWebViewFactory.VIEW_TYPE, InAppWebViewFactory(flutterEngine.dartExecutor)
        )
        SensorsPlugin(this, flutterEngine.dartExecutor)
        ScannerPlugin(this, flutterEngine.dartExecutor)
    }
}
