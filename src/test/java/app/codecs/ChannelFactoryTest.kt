/*
 * Tests ChannelFactory.createChannel, which picks a channel from a capacity, an overflow policy,
 * an undelivered-element callback and a bit-flag offset. It also tests ResumeHelper.awaitResult,
 * which sends one element. fill records, for each of 1..count, whether trySend returned Unit, that
 * is, whether the element was accepted at once. drain receives count elements inside runBlocking.
 * dropped collects whatever onUndelivered was handed.
 */
package app.codecs

import channels.BufferOverflow.*
import channels.Channel
import channels.ConflatedChannel
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class ChannelFactoryTest {
    private val dropped = ArrayList<Any?>()
    private val onUndelivered: (Any?) -> Any? = { dropped.add(it) }

    private fun fill(channel: Channel, count: Int) = (1..count).map { channel.trySend(it) === Unit }
    private fun drain(channel: Channel, count: Int) = runBlocking { List(count) { channel.receive() } }

    private fun create(capacity: Int, overflow: channels.BufferOverflow, f: ((Any?) -> Any?)?, offset: Int) =
        ChannelFactory.createChannel(capacity, overflow, f, offset)

    @Test
    fun eachCapacityBranchBuffersAsItsCommentsSay() {
        // Bit 2 forces SUSPEND: the default capacity fills, then a send must wait.
        val buffered = create(-2, DROP_OLDEST, onUndelivered, 2)
        assertFalse(buffered is ConflatedChannel)
        // 64 sends succeed and the 65th is refused, so the default capacity is 64 here.
        assertEquals(List(64) { true } + false, fill(buffered, 65))
        val latest = create(-2, DROP_LATEST, onUndelivered, 0)
        // Capacity −2 with DROP_LATEST and offset 0 gives a conflated channel that keeps the first
        // element. Sends 1, 2 and 3 are all accepted, but 1 is what comes out.
        assertTrue(latest is ConflatedChannel)
        assertEquals(listOf(true, true, true), fill(latest, 3))
        assertEquals(listOf(1), drain(latest, 1))
        // CONFLATED keeps the newest; bit 4 drops the callback, bit 2 forces SUSPEND.
        val conflated = create(-1, DROP_LATEST, onUndelivered, 6)
        assertEquals(listOf(true, true, true), fill(conflated, 3))
        assertEquals(listOf(3), drain(conflated, 1))
        // dropped is still empty even though both conflated channels threw elements away.
        assertEquals(emptyList<Any>(), dropped)
        assertTrue(fill(create(Int.MAX_VALUE, DROP_LATEST, null, 0), 1000).all { it })
        // Capacity 0 with SUSPEND is a rendezvous: with no receiver waiting, trySend fails.
        assertEquals(listOf(false), fill(create(0, SUSPEND, null, 0), 1))
        val single = create(0, DROP_OLDEST, onUndelivered, 0)
        // Capacity 0 with DROP_OLDEST holds one element. Sending 2 pushes 1 out, and 1 goes to
        // onUndelivered.
        fill(single, 2)
        assertEquals(listOf(2), drain(single, 1))
        assertEquals(listOf(1), dropped)
        assertEquals(listOf(true, true, false), fill(create(2, SUSPEND, null, 0), 3))
        val oldest = create(2, DROP_OLDEST, null, 0)
        fill(oldest, 3)
        // At capacity 2, DROP_OLDEST discards 1 to make room for 3.
        assertEquals(listOf(2, 3), drain(oldest, 2))
        // The same −1/DROP_LATEST pair was accepted above with offset 6 because bit 2 forced
        // SUSPEND. With offset 0 it is rejected.
        val e = assertThrows(IllegalArgumentException::class.java) { create(-1, DROP_LATEST, null, 0) }
        assertEquals("CONFLATED capacity cannot be used with non-default onBufferOverflow", e.message)
    }

    @Test
    fun awaitResultSendsAtOnceOrWaitsForRoom() {
        val channel = create(1, SUSPEND, null, 0)
        // There is room in the buffer, so awaitResult returns Unit immediately.
        assertSame(Unit, ResumeHelper.awaitResult(channel, "a"))
        var result: Any? = null
        // The one-slot buffer is full now, so this call blocks its thread. The thread is still
        // alive after 300 ms and finishes only once drain frees the slot.
        val sender = thread { result = ResumeHelper.awaitResult(channel, "b") }
        sender.join(300)
        assertTrue(sender.isAlive)
        assertEquals(listOf("a"), drain(channel, 1))
        sender.join(10_000)
        assertSame(Unit, result)
        assertEquals(listOf("b"), drain(channel, 1))
    }
}
