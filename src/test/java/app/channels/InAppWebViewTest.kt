/*
 * Drives the in-app web view's method channels through the Flutter engine of a Robolectric-built
 * activity, the way Dart would. A view is created over the platform_views channel. Its own
 * channel, whose name ends in the view id, is then exercised. The tests then check that dispose
 * takes that channel's handler away.
 */
package app.channels

import android.os.Looper
import com.morna.hubmy.MainActivity
import io.flutter.embedding.engine.DartMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppWebViewTest {
    private val messenger: DartMessenger =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor

    /**
     * Starts from the string "none" so a test can tell a call that got no reply from one that was
     * answered with null. Idling the main looper runs anything queued there before the reply is
     * read.
     */
    private fun call(channel: String, method: String, args: Any? = null): Any? {
        var reply: Any? = "none"
        messenger.dispatchFromDart(channel, MethodCall(method, args)) { reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun createdViewServesItsChannelUntilDisposed() {
        val params = mapOf("url" to "https://service.example/")
        // Create answers with a one-element list holding the new view id, so id 7 gives listOf(7).
        assertEquals(listOf(7), call("flutter/platform_views", "create", mapOf("id" to 7, "viewType" to "com.morna.hubmy/inapp_webview", "params" to params)))
        val view = "com.morna.hubmy/inapp_webview_7"
        // The view starts at the url given in params and follows a later loadUrl.
        assertEquals(listOf("https://service.example/"), call(view, "getUrl"))
        assertEquals(listOf(null), call(view, "loadUrl", mapOf("url" to "https://service.example/apps")))
        assertEquals(listOf("https://service.example/apps"), call(view, "getUrl"))
        assertEquals(listOf(null), call(view, "goBack"))
        assertEquals(listOf(null), call(view, "goForward"))
        assertEquals(listOf(null), call(view, "reload"))
        // Only the length of the reply is asserted, not the title it carries.
        assertEquals(1, (call(view, "getTitle") as List<*>).size)
        // Print is answered with a bare null, unlike the listOf(null) of the other methods that
        // return nothing.
        assertNull(call(view, "print"))

        call("flutter/platform_views", "dispose", mapOf("id" to 7))
        // The false return shows that no handler is left on the view's channel after dispose.
        assertFalse(messenger.dispatchFromDart(view, MethodCall("getUrl", null)) {})
    }

    @Test
    fun viewWithoutUrlStartsBlank() {
        call("flutter/platform_views", "create", mapOf("id" to 2, "viewType" to "com.morna.hubmy/inapp_webview", "params" to null))
        // With null params the view has no url, so getUrl answers listOf(null).
        assertEquals(listOf(null), call("com.morna.hubmy/inapp_webview_2", "getUrl"))
    }
}
