/*
 * Checks the sensor streams the activity exposes to Dart: listen and cancel on a per-sensor
 * channel, sampling-period setters on a shared method channel, and the error event for an absent
 * sensor. An accelerometer is added to Robolectric's shadow sensor manager before the activity is
 * built. The tests then fire events by calling the registered listener directly. Messages sent
 * toward Dart are caught by a Dart handler into events. The call helper dispatches a method call,
 * idles the main looper and returns "none" if no reply came.
 */
package app.channels

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import com.morna.hubmy.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import sensors.SensorsPlugin

@RunWith(RobolectricTestRunner::class)
class SensorsTest {
    private val sensorManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Declared ahead of activity so the sensor already exists when the activity is built, since
     * fields initialize in order.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine!!.dartExecutor
    private val events = ArrayList<Any?>()

    private fun call(channel: String, method: String, args: Any? = null): Any? {
        var reply: Any? = "none"
        messenger.dispatchFromDart(channel, MethodCall(method, args)) { reply = it }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /**
     * Microseconds to add to a boot-clock stamp to place it on the wall clock: wall millis × 1000
     * minus boot nanos / 1000. At 1,000 ms wall time and 400,000,000 ns since boot, that is
     * 1,000,000 − 400,000 = 600,000 µs. Sampled before and after listen, it brackets the offset
     * the stream must use.
     */
    private fun wallClockOffset() = (System.currentTimeMillis() * 1000 - SystemClock.elapsedRealtimeNanos() / 1000).toDouble()

    /**
     * Listeners currently registered with the shadow sensor manager; the tests use this to see
     * registration and unregistration.
     */
    private fun listeners() = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager).listeners

    @Test
    fun listeningForwardsValuesWithMicrosecondTimestamp() {
        val channel = "com.morna.hubmy/sensors/accelerometer"
        // Every message sent on this channel toward Dart is kept raw, in arrival order.
        messenger.setDartHandler(channel, BinaryMessenger.MessageHandler { message, _ -> events.add(message) })
        val before = wallClockOffset()
        assertEquals(listOf(null), call(channel, "listen"))
        val after = wallClockOffset()
        // single() also asserts that listen registered exactly one listener. The 5,000,999 ns
        // stamp drops its sub-microsecond part.
        listeners().single().onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(1f, 2f, 3f)).setTimestamp(5_000_999).build()
        )
        // Each event is a one-element list holding a DoubleArray: the three axis values, then the
        // timestamp at index 3.
        val sample = (events.single() as List<*>).single() as DoubleArray
        assertArrayEquals(doubleArrayOf(1.0, 2.0, 3.0), sample.copyOf(3), 0.0)
        // The event's boot-time stamp (5000 µs) moved onto the wall clock.
        assertTrue(sample[3] - 5000 in before..after)

        call(channel, "cancel")
        // Cancel must unregister the listener that listen added.
        assertTrue(listeners().isEmpty())
    }

    @Test
    fun secondListenCancelsTheFirstStream() {
        val channel = "com.morna.hubmy/sensors/accelerometer"
        messenger.setDartHandler(channel, BinaryMessenger.MessageHandler { message, _ -> events.add(message) })
        call(channel, "listen")
        // A second listen with no cancel in between. The event is fired at every registered
        // listener, and exactly one message is seen, so only one listener is left.
        call(channel, "listen")
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(1f, 2f, 3f)).build()
        listeners().forEach { it.onSensorChanged(event) }
        assertEquals(1, events.size)
        call(channel, "cancel")
        assertTrue(listeners().isEmpty())
    }

    @Test
    fun samplingPeriodIsStoredAndReRegistersLiveListener() {
        // The assertions read this instance's stream handlers, so the calls below must reach it
        // through the shared messenger.
        val plugin = SensorsPlugin(activity, messenger)
        assertEquals(listOf(null), call("com.morna.hubmy/sensors/method", "setGyroscopeSamplingPeriod", 50_000))
        assertEquals(50_000, plugin.gyroscopeStreamHandler!!.samplingPeriod)
        // Setting a period for a stream nobody listens to stores the value but registers nothing.
        assertTrue(listeners().isEmpty())

        call("com.morna.hubmy/sensors/accelerometer", "listen")
        val listener = plugin.accelerometerStreamHandler!!.sensorEventListener
        assertEquals(listOf(null), call("com.morna.hubmy/sensors/method", "setAccelerationSamplingPeriod", 20_000))
        assertEquals(20_000, plugin.accelerometerStreamHandler!!.samplingPeriod)
        // After the period change the same listener object is registered, and it is the only one.
        assertEquals(listOf(listener), listeners())
        // ShadowSensorManager keeps no rate; a failing registration shows the live listener was taken off first.
        shadowOf(sensorManager).setForceListenersToFail(true)
        call("com.morna.hubmy/sensors/method", "setAccelerationSamplingPeriod", 10_000)
        // With registration made to fail, nothing is left registered, so the old registration was
        // removed before re-registering.
        assertTrue(listeners().isEmpty())

        // This setter is answered with a bare null rather than the listOf(null) the other two
        // return.
        assertNull(call("com.morna.hubmy/sensors/method", "setCompassSamplingPeriod", 1))
    }

    @Test
    fun missingSensorAnswersAnErrorEvent() {
        val channel = "com.morna.hubmy/sensors/barometer"
        messenger.setDartHandler(channel, BinaryMessenger.MessageHandler { message, _ -> events.add(message) })
        call(channel, "listen")
        // The error event's first element is the code NO_SENSOR, and no listener is left
        // registered.
        assertEquals("NO_SENSOR", (events.single() as List<*>)[0])
        assertFalse(listeners().isNotEmpty())
    }
}
