// The start: launches MainActivity under Robolectric and plays the Dart side from a JSON file of calls
// ([{"channel": ..., "method": ..., "arguments": ...}], path in -Dcalls), printing each reply, error and event.
import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import com.morna.hubmy.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Runs under Robolectric's runner, so the framework classes, the main looper and the content
 * providers used below are simulated inside the test JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        // Registers one ContactsProviderStub instance under each of the four authorities, so
        // resolver calls the app makes on them reach a provider.
        for (authority in listOf("com.android.contacts", "com.android.blockednumber", "icc", "media")) {
            Robolectric.buildContentProvider(contactsprovider.ContactsProviderStub::class.java).create(authority)
        }
        // The device's part: one ringtone in the media rows, and a media player that knows every data source.
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ContentValues().apply {
            put("title", "Bell")
            put("_display_name", "Bell.ogg")
            put("is_ringtone", 1)
        })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // setup() takes the activity through create, start and resume; flutterEngine is expected
        // to exist by then, and the !! throws if it does not.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor
        // The -Dcalls system property overrides the default path, which is relative to the working
        // directory.
        val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val name = call.getString("channel")
            val method = call.getString("method")
            // A fresh Dart-side handler is set on each call's channel before dispatch, so events
            // the platform side sends on that channel are printed while the call is pending.
            messenger.setDartHandler(name, BinaryMessenger.MessageHandler { message, _ ->
                println("event  $name: ${show(message)}")
            })
            // NONE is the sentinel for a reply that has not arrived yet, because a null reply
            // already means not implemented.
            var reply: Any? = NONE
            val handled = messenger.dispatchFromDart(name, MethodCall(method, plain(call.opt("arguments")))) {
                reply = it
            }
            if (!handled) {
                println("error  $name.$method: no handler on this channel")
                continue
            }
            // Waits up to 10 seconds, idling the main looper every 5 ms so replies posted there
            // (as ReplyResult does) get to run.
            val deadline = System.currentTimeMillis() + 10_000
            while (reply === NONE && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // One more idle flushes work posted together with the reply, such as events sent just
            // before it.
            shadowOf(Looper.getMainLooper()).idle()
            val r = reply
            // A one-element list is read as success; any other list gives the error code at index
            // 0 and the message at index 1.
            println(when {
                r === NONE -> "error  $name.$method: no reply"
                r == null -> "error  $name.$method: not implemented"
                (r as List<*>).size == 1 -> "reply  $name.$method: ${show(r[0])}"
                else -> "error  $name.$method: ${r[0]}: ${r[1]}"
            })
        }
    }

    /**
     * Recursively turns org.json values into plain maps and lists, with JSONObject.NULL as null,
     * e.g. {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
     */
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    /**
     * Byte arrays are shown only by their size, e.g. "<1024 bytes>", and nested lists and maps are
     * rendered recursively.
     */
    private fun show(value: Any?): String = when (value) {
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is ByteArray -> "<${value.size} bytes>"
        is DoubleArray -> value.joinToString(", ", "[", "]")
        else -> value.toString()
    }

    private companion object {
        /**
         * Compared only by identity (===), so no reply value can equal it.
         */
        val NONE = Any()
    }
}
