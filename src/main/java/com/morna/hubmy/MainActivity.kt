package com.morna.hubmy

import android.app.AppOpsManager
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.WindowManager
import app.channels.CallHandler
import app.contacts.ContactsChannel
import barcode.ScannerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import sensors.SensorsPlugin
import webclients.InAppWebViewFactory

/**
 * The app's start: the Flutter host activity. Every channel and plugin is joined to its engine here.
 */
class MainActivity : FlutterActivity() {
    /** The intent the activity was started or last re-delivered with; the widget-intent channel consumes it. */
    var launchIntent: Intent? = null

    /** The action of a widget click's intent. */
    val openAppFromWidgetAction = OPEN_APP_FROM_WIDGET

    override fun onCreate(savedInstanceState: Bundle?) {
        launchIntent = intent
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        launchIntent = intent
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        listOf("webview", "widget_intent", "full_screen_intent", "call_service", "screen").forEachIndexed { i, name ->
            MethodChannel(flutterEngine.dartExecutor, "com.morna.hubmy/$name").setMethodCallHandler(CallHandler(this, i))
        }
        flutterEngine.platformViewsController.registerViewFactory(
            InAppWebViewFactory.VIEW_TYPE, InAppWebViewFactory(flutterEngine.dartExecutor)
        )
        SensorsPlugin(this, flutterEngine.dartExecutor)
        ScannerPlugin(this, flutterEngine.dartExecutor, flutterEngine.renderer)
        MethodChannel(flutterEngine.dartExecutor, ContactsChannel.CHANNEL).setMethodCallHandler(ContactsChannel(applicationContext))
    }

    /** AppOpsManager's check of an op code (hidden API, reached by reflection); false when it can't be made. */
    fun checkAppOp(op: Int): Boolean = try {
        AppOpsManager::class.java.getMethod("checkOpNoThrow", Int::class.java, Int::class.java, String::class.java)
            .invoke(getSystemService(AppOpsManager::class.java), op, Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        false
    }

    /** Shows the activity over the lock screen and turns the screen on, or undoes it. */
    fun configureLockScreen(on: Boolean) {
        val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        if (on) window.addFlags(flags) else window.clearFlags(flags)
    }

    companion object {
        const val OPEN_APP_FROM_WIDGET = "com.morna.hubmy.OPEN_APP_FROM_WIDGET"

        /** True on MIUI, which sets its version in a system property (read through the hidden SystemProperties). */
        fun isMiui(): Boolean = try {
            !(Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                .invoke(null, "ro.miui.ui.version.name") as String?).isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }
}
