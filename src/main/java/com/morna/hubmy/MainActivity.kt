package com.morna.hubmy

import app.contacts.ContactsChannel
import channel.FlutterMethodChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's start: the Flutter host activity. Every channel and plugin is joined to its engine here.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        FlutterMethodChannel(flutterEngine.dartExecutor, ContactsChannel.CHANNEL).setMethodCallHandler(ContactsChannel(applicationContext))
    }
}
