package app.codecs

import channels.BufferOverflow
import channels.Channel
import channels.ConflatedChannel
import functions.Function
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelFactoryTest {
    private val dropped = ArrayList<Any?>()
    private val onUndelivered = Function { dropped.add(it) }

    private fun fill(channel: Channel, count: Int) = (1..count).map { channel.trySend(it) === core.Unit }
    private fun drain(channel: Channel, count: Int) = runBlocking { List(count) { channel.receive() } }

    @Test
    fun eachCapacityBranchBuffersAsItsCommentsSay() {
        // Bit 2 forces SUSPEND: the default capacity fills, then a send must wait.
        val buffered = ChannelFactory.createChannel(-2, BufferOverflow.DROP_OLDEST, onUndelivered, 2)
        assertFalse(buffered is ConflatedChannel)
        assertEquals(List(64) { true } + false, fill(buffered, 65))
        val latest = ChannelFactory.createChannel(-2, BufferOverflow.DROP_LATEST, onUndelivered, 0)
        assertTrue(latest is ConflatedChannel)
        assertEquals(listOf(true, true, true), fill(latest, 3))
        assertEquals(listOf(1), drain(latest, 1))
        // CONFLATED keeps the newest; bit 4 drops the callback.
        val conflated = ChannelFactory.createChannel(-1, BufferOverflow.SUSPEND, onUndelivered, 4)
        assertEquals(listOf(true, true, true), fill(conflated, 3))
        assertEquals(listOf(3), drain(conflated, 1))
        assertEquals(emptyList<Any>(), dropped)
        val unbounded = ChannelFactory.createChannel(Int.MAX_VALUE, BufferOverflow.DROP_LATEST, null, 0)
        assertFalse(unbounded is ConflatedChannel)
        assertTrue(fill(unbounded, 1000).all { it })
        assertEquals(listOf(false), fill(ChannelFactory.createChannel(0, BufferOverflow.SUSPEND, null, 0), 1))
        val single = ChannelFactory.createChannel(0, BufferOverflow.DROP_OLDEST, onUndelivered, 0)
        fill(single, 2)
        assertEquals(listOf(2), drain(single, 1))
        assertEquals(listOf(1), dropped)
        assertEquals(listOf(true, true, false), fill(ChannelFactory.createChannel(2, BufferOverflow.SUSPEND, null, 0), 3))
        val oldest = ChannelFactory.createChannel(2, BufferOverflow.DROP_OLDEST, null, 0)
        fill(oldest, 3)
        assertEquals(listOf(2, 3), drain(oldest, 2))
    }

    @Test
    fun conflatedWithAnotherPolicyThrowsUnlessBitTwoForcesSuspend() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            ChannelFactory.createChannel(-1, BufferOverflow.DROP_LATEST, null, 0)
        }
        assertEquals("CONFLATED capacity cannot be used with non-default onBufferOverflow", e.message)
        assertTrue(ChannelFactory.createChannel(-1, BufferOverflow.DROP_LATEST, null, 2) is ConflatedChannel)
    }

    @Test
    fun awaitResultSendsAtOnceOrWaitsForRoom() {
        val channel = ChannelFactory.createChannel(1, BufferOverflow.SUSPEND, null, 0)
        assertSame(core.Unit, ResumeHelper.awaitResult(channel, "a"))
        var result: Any? = null
        val sender = thread { result = ResumeHelper.awaitResult(channel, "b") }
        sender.join(300)
        assertTrue(sender.isAlive)
        assertEquals(listOf("a"), drain(channel, 1))
        sender.join(10_000)
        assertSame(core.Unit, result)
        assertEquals(listOf("b"), drain(channel, 1))
    }
}
