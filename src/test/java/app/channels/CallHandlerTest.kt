/*
 * Covers MainActivity's method channels "webview", "widget_intent", "full_screen_intent",
 * "call_service" and "screen", each reached by dispatching a call as Dart would under
 * "com.morna.hubmy/". The activity is launched with a widget click for app "42" and no target, so
 * the widget tests start with an intent pending. Some tests change Build.VERSION.SDK_INT or
 * NotificationManager's cached service. `restore` resets both after each test, so every test
 * starts at API 35 with no cached service. Results come back as one-element lists, and a method a
 * handler does not know answers null.
 */
package app.channels

import android.app.AppOpsManager
import android.app.INotificationManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.os.Process
import android.view.WindowManager.LayoutParams
import com.morna.hubmy.CallForegroundService
import com.morna.hubmy.MainActivity
import com.morna.hubmy.WebViewActivity
import io.flutter.plugin.common.MethodCall
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallHandlerTest {
    /**
     * The application's shadow is fetched anew on each use.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val controller = Robolectric.buildActivity(MainActivity::class.java, widgetClick("42", null)).setup()
    private val activity: MainActivity = controller.get()

    @After
    fun restore() {
        // Tests set SDK_INT to 33, so it is put back to 35. Clearing sService makes
        // NotificationManager fetch its service again instead of reusing the proxy.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", null)
    }

    private fun widgetClick(appId: String?, target: String?) = Intent("com.morna.hubmy.OPEN_APP_FROM_WIDGET")
        .putExtra("app_id", appId).putExtra("target", target)

    /**
     * The reply starts as "none" so that no reply stays visible. The main looper is idled once
     * before the reply is read.
     */
    private fun call(channel: String, method: String, args: Map<String, Any?>? = null): Any? {
        var reply: Any? = "none"
        activity.flutterEngine!!.dartExecutor.dispatchFromDart("com.morna.hubmy/$channel", MethodCall(method, args)) { reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun flags() = activity.window.attributes.flags

    @Test
    fun openWebViewShowsThePage() {
        assertEquals(listOf(null), call("webview", "openWebView", mapOf("url" to "https://example.org/", "title" to "Docs")))
        // The started intent is used to build WebViewActivity. The activity takes the title, and
        // its content's first child, a WebView, loads the URL.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals("Docs", web.title)
        assertEquals("https://example.org/", shadowOf(web.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView).lastLoadedUrl)
    }

    @Test
    fun openWebViewDefaultsAndUnknownMethod() {
        // With no arguments the URL defaults to "about:blank" and the title to "App". "close" is
        // not handled, so the reply is a bare null.
        call("webview", "openWebView")
        val intent = app.nextStartedActivity
        assertEquals("about:blank" to "App", intent.getStringExtra("url") to intent.getStringExtra("title"))
        assertNull(call("webview", "close"))
    }

    @Test
    fun widgetIntentIsReturnedOnce() {
        // The target defaults to "runner" when the intent had none. The second call answers null,
        // so the intent is handed out only once.
        assertEquals(listOf(mapOf("app_id" to "42", "target" to "runner")), call("widget_intent", "getInitialWidgetIntent"))
        assertEquals(listOf(null), call("widget_intent", "getInitialWidgetIntent"))
    }

    @Test
    fun widgetIntentBlankIdAndNormalLaunch() {
        // An app ID that is only blank gives null and clears the activity's launchIntent. A new
        // widget click replaces the intent, and a plain MAIN intent leaves nothing pending.
        controller.newIntent(widgetClick(" ", "detail"))
        assertEquals(listOf(null), call("widget_intent", "getInitialWidgetIntent"))
        assertNull(activity.launchIntent)
        controller.newIntent(widgetClick("7", "detail"))
        assertEquals(listOf(mapOf("app_id" to "7", "target" to "detail")), call("widget_intent", "getInitialWidgetIntent"))
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(listOf(null), call("widget_intent", "getInitialWidgetIntent"))
    }

    @Test
    fun fullScreenIntentOnApi35() {
        // Under Robolectric at API 35, canUse answers false until the service below grants it.
        assertEquals(listOf(false), call("full_screen_intent", "canUse"))
        // The system's notification service (Robolectric answers false) grants full-screen intents.
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(INotificationManager::class.java)) { _, m, _ -> m.name == "canUseFullScreenIntent" })
        assertEquals(listOf(true), call("full_screen_intent", "canUse"))
        assertEquals(listOf(false), call("full_screen_intent", "isMiui"))
        // At API 35, openSettings starts the MANAGE_APP_USE_FULL_SCREEN_INTENT settings action and
        // answers true.
        assertEquals(listOf(true), call("full_screen_intent", "openSettings"))
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", app.nextStartedActivity.action)
    }

    @Test
    fun fullScreenIntentOnMiuiAndOldApis() {
        // A non-empty MIUI version name makes isMiui true. With app op 10021 set to ignored for
        // this app at API 33, canUse answers false.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14")
        val ops = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        ops.setMode(10021, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        assertEquals(listOf(true), call("full_screen_intent", "isMiui"))
        assertEquals(listOf(false), call("full_screen_intent", "canUse"))
        // From here startActivity fails for an intent no registered activity resolves. Only the
        // permission editor below is registered, so openSettings starts that component.
        app.checkActivities(true)
        val second = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(second)
        shadowOf(activity.packageManager).addIntentFilterForActivity(second, android.content.IntentFilter("miui.intent.action.APP_PERM_EDITOR").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(listOf(true), call("full_screen_intent", "openSettings"))
        assertEquals(second, app.nextStartedActivity.component)
        // With the MIUI name empty at API 33, canUse answers true and openSettings answers false.
        // At API 35 it also answers false, because the settings action cannot be resolved while
        // activity checks are on.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "")
        assertEquals(listOf(true), call("full_screen_intent", "canUse"))
        assertEquals(listOf(false), call("full_screen_intent", "openSettings"))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        assertEquals(listOf(false), call("full_screen_intent", "openSettings"))
    }

    @Test
    fun callServiceStartsUpdatesAndStops() {
        // lockScreen with on=true sets both FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON on the
        // window.
        assertEquals(listOf(true), call("call_service", "lockScreen", mapOf("on" to true)))
        assertEquals(LayoutParams.FLAG_SHOW_WHEN_LOCKED or LayoutParams.FLAG_TURN_SCREEN_ON, flags() and (LayoutParams.FLAG_SHOW_WHEN_LOCKED or LayoutParams.FLAG_TURN_SCREEN_ON))
        val args = mapOf("peer" to "Ana", "video" to true, "status" to "Ringing", "chronometer" to true)
        // start sends CALL_FGS_START to CallForegroundService. The notification shows the peer as
        // title, the status as text, "Video call" as subtext, and a chronometer.
        assertEquals(listOf(true), call("call_service", "start", args))
        val start = app.nextStartedService
        assertEquals("com.morna.hubmy.CALL_FGS_START", start.action)
        val service = Robolectric.buildService(CallForegroundService::class.java, start).create().startCommand(0, 1).get()
        val first = shadowOf(service).lastForegroundNotification
        val shown = first.extras
        assertEquals(listOf("Ana", "Ringing", "Video call", true), listOf(shown.getString(Notification.EXTRA_TITLE),
            shown.getString(Notification.EXTRA_TEXT), shown.getString(Notification.EXTRA_SUB_TEXT), shown.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // A second start while the service runs sends CALL_FGS_UPDATE instead. Five seconds later
        // the posted notification has the new text and "Voice call", but keeps the first
        // notification's `when`, so the chronometer does not restart.
        call("call_service", "start", args + ("status" to "00:05") + ("video" to false))
        val update = app.nextStartedService
        assertEquals("com.morna.hubmy.CALL_FGS_UPDATE", update.action)
        service.onStartCommand(update, 0, 2)
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(listOf("00:05", "Voice call", first.`when`), listOf(posted.extras.getString(Notification.EXTRA_TEXT),
            posted.extras.getString(Notification.EXTRA_SUB_TEXT), posted.`when`))
        // stop stops the service and clears FLAG_SHOW_WHEN_LOCKED. onDestroy sets isForeground to
        // false.
        assertEquals(listOf(true), call("call_service", "stop"))
        assertEquals(CallForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals(0, flags() and LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        service.onDestroy()
        assertEquals(false, CallForegroundService.isForeground)
    }

    @Test
    fun callServiceStartFailureAnswersFalse() {
        // The activity's base context is replaced so startForegroundService throws. The handler
        // answers false instead of letting the exception out.
        ReflectionHelpers.setField(activity, "mBase", object : ContextWrapper(activity.baseContext) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed")
        })
        assertEquals(listOf(false), call("call_service", "start", mapOf("peer" to "Ana")))
    }

    @Test
    fun screenDisableAndEnable() {
        // disable sets FLAG_SECURE on the window and enable clears it.
        assertEquals(listOf(true), call("screen", "disable"))
        assertEquals(LayoutParams.FLAG_SECURE, flags() and LayoutParams.FLAG_SECURE)
        assertEquals(listOf(true), call("screen", "enable"))
        assertEquals(0, flags() and LayoutParams.FLAG_SECURE)
    }
}
