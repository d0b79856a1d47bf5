/*
 * Exercises small helpers under Robolectric: RequestInvoker, lookups and formatters, UTF-8 byte
 * checks, ValueWrapper, the client feature lists, exception constructors and LooperHandler. Each
 * test checks results directly. The only state outside a test is Option.ALL, which
 * lookupsFormattersAndChecks adds to.
 */
package app.codecs

import android.os.Handler
import android.os.HandlerThread
import app.features.ClientFeatures
import app.features.LooperHandler
import core.Scope
import errors.ProcessingException
import errors.ValidationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import options.Option
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import requests.Request

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun invokeWithRequestPassesTheConvertedKeyAndSkipsTheBlockWhenConversionFails() {
        val request = Request()
        var seen: Any? = null
        RequestInvoker.invokeWithRequest({ seen = it }, request)
        // The block receives a Scope whose key wraps the very same Request instance.
        assertSame(request, (seen as Scope).key.request)
        // A null request throws before the block runs, so fail() is never reached.
        assertThrows(NullPointerException::class.java) { RequestInvoker.invokeWithRequest({ fail() }, null) }
    }

    @Test
    fun lookupsFormattersAndChecks() {
        val first = Option(7)
        // Two options share the value 7. fromValue must return the one earlier in Option.ALL, and
        // null for a value nobody has.
        Option.ALL.addAll(listOf(Option(1), first, Option(7)))
        assertSame(first, EnumLookup.fromValue(7))
        assertNull(EnumLookup.fromValue(2))
        assertEquals("OperatingMode(mode=3)", OperatingModeFormatter.format(3))
        // A count of 3 appends three question marks joined by commas. A negative count appends
        // nothing.
        assertEquals("?,?,?", StringBuilder().also { PlaceholderWriter.appendPlaceholders(3, it) }.toString())
        assertEquals("x", StringBuilder("x").also { PlaceholderWriter.appendPlaceholders(-1, it) }.toString())
        // True for ASCII bytes 0x00–0x7F and lead bytes 0xC0–0xFF, false for UTF-8 continuation
        // bytes 0x80–0xBF.
        assertEquals((0x00..0x7F) + (0xC0..0xFF), (0..255).filter { Utf8Bytes.isNotTrailingByte(it.toByte()) })
        // toString renders what getValue returns, and throws NullPointerException when it is null.
        assertEquals("42", object : ValueWrapper() { override fun getValue(): Any = 42 }.toString())
        assertThrows(NullPointerException::class.java) { object : ValueWrapper() { override fun getValue(): Any? = null }.toString() }
        assertEquals(listOf("CLIENT_TELEMETRY" to 1L, "CLIENT_NOTIFICATION_TELEMETRY" to 1L, "moduleinstall" to 7L),
            (ClientFeatures.telemetryFeatures + ClientFeatures.moduleInstallFeatures).map { it.name to it.version })
    }

    @Test
    fun exceptionsKeepMessageAndCauseAsTheirCommentsSay() {
        val cause = IllegalStateException("boom")
        // The message comes from the CharSequence argument, turned into a String.
        assertEquals("text", object : ProcessingException("type", StringBuilder("text")) {}.message)
        val wrapped = object : ProcessingException(cause) {}
        // The cause-only constructor takes cause.toString() as its message, as Throwable(cause)
        // does.
        assertEquals(cause.toString() to cause, wrapped.message to wrapped.cause)
        assertEquals("text", object : ValidationException("type", "text") {}.message)
        // A null text gives a null message.
        assertNull(object : ValidationException("type", null) {}.message)
    }

    @Test
    fun looperHandlersRunMessagesOnTheGivenLooper() {
        val worker = HandlerThread("worker").apply { start() }
        val ran = ArrayList<Thread>()
        // Six records are expected: one per post, plus one per message on the two handlers that
        // have a callback.
        val done = CountDownLatch(6)
        val record = { synchronized(ran) { ran.add(Thread.currentThread()) }; done.countDown() }
        val callback = Handler.Callback { record(); true }
        val looper = worker.looper
        listOf(LooperHandler(looper), LooperHandler(looper, 1), LooperHandler(looper, callback), LooperHandler(looper, callback, 1))
            .forEach { handler -> handler.post { record() }; handler.sendEmptyMessage(0) }
        assertTrue(done.await(5, SECONDS))
        // Every record ran on the worker thread, none on the test thread.
        assertEquals(List(6) { worker }, ran)
        worker.quit()
    }
}
