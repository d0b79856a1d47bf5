/*
 * Exercises ContactLookupFunction, FieldExtractor and DispatchFunction, whose behaviour is chosen
 * by a kind number or by which constructor is used, plus ContactProjections.mapChunked. The
 * preference cases use mutablePreferencesOf together with Storage's keys for a count and a last
 * host. Other cases pass in lambdas and recording objects, then assert what was called and
 * returned. Each test builds its own inputs; dispatchKinds9To21 also writes to
 * AudioSwitchManager's shared fields.
 */
package app.contacts

import android.os.CancellationSignal
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.contacts2.ContactLookupFunction
import app.contacts2.ContactProjections
import app.contacts2.DispatchFunction
import app.contacts2.FieldExtractor
import audio.AudioDeviceEntry
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager
import com.google.android.gms.internal.firebase_auth_api.A0_2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.Storage
import java.util.concurrent.CancellationException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class ContactFunctionsTest {
    @Test
    fun hostSetsMoveBetweenGroupsAndDropTheLowestAtTheLimitOf30() {
        val prefs = mutablePreferencesOf()
        val ua = stringSetPreferencesKey("ua")
        val other = stringSetPreferencesKey("other")
        prefs.set(ua, setOf("b", "c"))
        prefs.set(Storage.countKey, 29L)
        // ua holds b and c with a count of 29. Adding d would bring the count to 30, so the lowest
        // entry, b, is dropped and the count stays 29. d also becomes the last host.
        ContactLookupFunction(Storage(), "d", "ua", ua).invoke(prefs)
        assertEquals(setOf("c", "d") to 29L, prefs[ua] to prefs[Storage.countKey])
        assertEquals("d", prefs[Storage.lastHostKey])
        // Adding d under another group moves it: it leaves ua, joins other, and the count is
        // unchanged.
        ContactLookupFunction(Storage(), "d", "other", other).invoke(prefs)
        assertEquals(setOf("c") to setOf("d"), prefs[ua] to prefs[other])
        assertEquals(29L, prefs[Storage.countKey])
    }

    @Test
    fun lookupVariants3To6() {
        val api = A0_2()
        val service = J.x_2()
        val context = RuntimeEnvironment.getApplication()
        // Kind 3 returns null and leaves exactly one recorded call on api, carrying the service
        // and the context.
        assertNull(ContactLookupFunction(api, service, context, 3).invoke(null))
        assertEquals(listOf(service to context), api.calls)

        val requests = ArrayList<j6.d_2>()
        val replies = ArrayList<Any?>()
        val request = j6.d_2()
        // Kind 4 hands the request to the first function and a null to the second.
        ContactLookupFunction(h6.d_2 { requests.add(it) }, request, H8.p_2 { replies.add(it) }, 4).invoke(null)
        assertEquals(listOf(request) to listOf<Any?>(null), requests to replies)

        val seen = ArrayList<Any?>()
        val done = CompletableDeferred<Unit>()
        // With a null argument, kind 5 passes the completed deferred's value "v" to the callback
        // and completes done.
        ContactLookupFunction(CompletableDeferred("v").apply { complete("v") }, done, { v: Any? -> seen.add(v) }, 5).invoke(null)
        assertEquals(listOf<Any?>("v") to true, seen to done.isCompleted)
        val failed = CompletableDeferred<Unit>()
        // A plain exception completes the deferred exceptionally with that same exception. A
        // CancellationException cancels it instead.
        ContactLookupFunction(failed, failed, { v: Any? -> seen.add(v) }, 5).invoke(IllegalStateException("x"))
        assertEquals("x", failed.getCompletionExceptionOrNull()!!.message)
        val cancelled = CompletableDeferred<Unit>()
        ContactLookupFunction(cancelled, cancelled, { v: Any? -> seen.add(v) }, 5).invoke(CancellationException("c"))
        assertTrue(cancelled.isCancelled)

        val owner = z.k0_2(z.f0_2(CoroutineScope(Dispatchers.Unconfined)))
        val target = z.x0_2()
        // With J.a0_2(3), target is recorded once in owner.retried. With J.a0_2(4) and owner.b
        // passed, a NullPointerException results.
        ContactLookupFunction(owner, done, z.f0_2(CoroutineScope(Dispatchers.Unconfined)), target).invoke(J.a0_2(3))
        assertEquals(listOf(target), owner.retried)
        assertTrue(runCatching { ContactLookupFunction(owner, done, owner.b, target).invoke(J.a0_2(4)) }.exceptionOrNull() is NullPointerException)
    }

    @Test
    fun fieldExtractorKinds4To12KeepOnlyTodaysEntries() {
        val job = Job()
        // Kind 4 returns the element only when it is a Job, and null for anything else.
        assertSame(job, FieldExtractor(4).invoke(job))
        assertNull(FieldExtractor(4).invoke(CoroutineName("x")))
        val prefs = mutablePreferencesOf()
        val today = Storage.formatDate(System.currentTimeMillis())
        prefs.set(stringSetPreferencesKey("a"), setOf(today, "2000-01-01"))
        prefs.set(stringSetPreferencesKey("b"), setOf("2000-01-02"))
        prefs.set(Storage.lastHostKey, "x")
        // Only today's dates survive: a loses 2000-01-01, and b empties and its key is removed.
        // lastHostKey is untouched, and countKey is written as 1.
        FieldExtractor(Storage()).invoke(prefs)
        assertEquals(preferencesOf(stringSetPreferencesKey("a") to setOf(today), Storage.lastHostKey to "x", Storage.countKey to 1L), prefs)
        // Kind 5 returns null and removes countKey; its first call removes it before the outer one
        // runs.
        FieldExtractor(5).invoke(mutablePreferencesOf().also { it.set(Storage.countKey, 4L) }.also { assertNull(FieldExtractor(5).invoke(it)); assertNull(it[Storage.countKey]) })
        assertEquals("h", FieldExtractor(6).invoke(J.J0_2("h")))
        // Kinds 7 through 10 all answer null for this input.
        for (kind in 7..10) assertNull(FieldExtractor(kind).invoke(pa.l_2(null)))
        assertSame(f0.g_2.b, FieldExtractor(11).invoke(null))
        assertEquals(Unit, FieldExtractor(12).invoke(C.k0_2()))
    }

    @Test
    fun dispatchKinds9To21() {
        val calls = ArrayList<Int>()
        val signal = CancellationSignal()
        DispatchFunction(9).invoke(signal) { calls.add(9) }
        DispatchFunction(10).invoke(signal) { calls.add(10) }
        signal.cancel()
        DispatchFunction(11).invoke(signal) { calls.add(11) }
        // Kinds 9 and 10 attach to the signal, and after cancel the order is 10 then 9. Kind 11,
        // invoked on an already cancelled signal, records nothing.
        assertEquals(listOf(10, 9), calls)
        assertEquals(true, DispatchFunction(12).invoke(true, null))
        val name = CoroutineName("a")
        // Kind 13 puts the element into the context.
        assertEquals(name, (DispatchFunction(13).invoke(EmptyCoroutineContext, name) as kotlin.coroutines.CoroutineContext)[CoroutineName])
        assertEquals(2, DispatchFunction(15).invoke(1, null))
        val thread = ThreadLocal<String>().asContextElement("t")
        // For kind 16, an Int accumulator 0 with a thread-context element gives back the element,
        // and the element paired with itself gives 2. A non-thread element leaves 3 as it is.
        assertSame(thread, DispatchFunction(16).invoke(0, thread))
        assertEquals(2, DispatchFunction(16).invoke(thread, thread))
        assertEquals(3, DispatchFunction(16).invoke(3, name))
        // With a null accumulator, kind 17 keeps a thread-context element and answers null for any
        // other.
        assertSame(thread, DispatchFunction(17).invoke(null, thread))
        assertNull(DispatchFunction(17).invoke(null, name))
        val state = state.ContextState()
        assertSame(state, DispatchFunction(18).invoke(state, null))
        val device = AudioDeviceEntry("speaker")
        DispatchFunction(19).invoke(listOf(device), device)
        // Kind 19 stores the device list and the selected device in AudioSwitchManager's fields.
        assertEquals(listOf(device) to device, AudioSwitchManager.devices to AudioSwitchManager.selected)
        // Kind 20 joins toString forms with a comma: "" plus name gives "CoroutineName(a)", then
        // adding thread appends ", " and its text.
        assertEquals("CoroutineName(a), $thread", DispatchFunction(20).invoke(DispatchFunction(20).invoke("", name), thread))
        val folded = DispatchFunction(21).invoke(Dispatchers.Default + name, CoroutineName("b")) as kotlin.coroutines.CoroutineContext
        // Kind 21 merges contexts as CoroutineContext.plus does: name b replaces a, and the
        // interceptor is moved to the end.
        assertEquals(listOf<Any>(CoroutineName("b"), Dispatchers.Default), folded.fold(listOf<Any>()) { acc, e -> acc + e })
        // When both sides hold the same key, the right-hand element wins.
        assertSame(name, DispatchFunction(21).invoke(CoroutineName("x"), name))
        assertSame(Dispatchers.Default, folded[ContinuationInterceptor])
    }

    @Test
    fun mapChunkedMapsEveryItem() {
        // Results keep the input order.
        assertEquals(listOf(2, 4, 6), ContactProjections.mapChunked(listOf(1, 2, 3)) { it * 2 })
    }
}
