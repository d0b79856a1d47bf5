/*
 * Boots MainActivity under Robolectric with a recording provider at com.android.contacts and plain
 * providers at three other authorities, then calls the contacts method channel synchronously from
 * the test thread. reply dispatches a MethodCall as Dart would and pumps the main looper until the
 * reply arrives. ok and err check the reply shape and unwrap it, and get wraps getContact. start
 * has to run before any of these, because it is what sets activity and provider.
 */
package app.contacts

import android.content.ContentProviderOperation
import android.os.Looper
import com.morna.hubmy.MainActivity
import contactsprovider.ContactsProviderStub
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Registers the provider stand-in, starts MainActivity and calls the contacts channel as Dart does. */
abstract class ContactsHarness {
    /** Records the size of each batch applied to com.android.contacts. */
    class Provider : ContactsProviderStub() {
        /**
         * One entry per applyBatch call, in call order, holding that batch's operation count;
         * tests compare it with expected batch splits.
         */
        val batches = ArrayList<Int>()
        /**
         * The size is added after the stub's applyBatch returns, so a batch that throws is not
         * recorded.
         */
        override fun applyBatch(operations: ArrayList<ContentProviderOperation>) = super.applyBatch(operations).also { batches.add(operations.size) }
    }

    lateinit var activity: MainActivity
    lateinit var provider: Provider
    val resolver get() = activity.contentResolver

    @Before
    fun start() {
        // Providers are registered before the activity is built, so anything the activity queries
        // during setup already resolves.
        provider = Robolectric.buildContentProvider(Provider::class.java).create("com.android.contacts").get()
        for (authority in listOf("com.android.blockednumber", "icc", "media")) {
            Robolectric.buildContentProvider(ContactsProviderStub::class.java).create(authority)
        }
        // The host's media player knows every data source, so RingtoneManager gives ringtones.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // setup() takes the activity through its lifecycle, which reply relies on to have a
        // flutterEngine.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun reply(method: String, args: Map<String, Any?> = emptyMap()): List<*>? {
        // Starts as this, which no reply can equal, so the loop can tell a null reply apart from
        // no reply yet.
        var reply: Any? = this
        activity.flutterEngine!!.dartExecutor.dispatchFromDart(ContactsChannel.CHANNEL, MethodCall(method, args)) { reply = it }
        // Waits at most 20 seconds; if nothing arrives, reply is still this and the cast at the
        // return throws.
        val deadline = System.currentTimeMillis() + 20_000
        while (reply === this && System.currentTimeMillis() < deadline) {
            // Work posted to Robolectric's paused main looper runs only when it is idled, so each
            // pass drains it.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return reply as List<*>?
    }

    /**
     * A one-element list is the success form; its single element is returned, and the message
     * carries the method and raw reply.
     */
    fun ok(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        val r = reply(method, args)!!
        assertEquals("$method: $r", 1, r.size)
        return r[0]
    }

    /**
     * A three-element list is the error form; index 1 is the message text that tests compare.
     */
    fun err(method: String, args: Map<String, Any?> = emptyMap()): String {
        val r = reply(method, args)!!
        assertEquals("$method: $r", 3, r.size)
        return r[1] as String
    }

    @Suppress("UNCHECKED_CAST")
    fun get(id: Any?, vararg properties: String): Map<String, Any?> =
        ok("getContact", mapOf("id" to id, "properties" to properties.toList())) as Map<String, Any?>
}
