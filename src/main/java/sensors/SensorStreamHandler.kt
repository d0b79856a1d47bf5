package sensors

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import app.sensors.SensorForwarder
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink

/**
 * One sensor's event stream: on listen it registers a SensorForwarder at the sampling period (microseconds),
 * on cancel it unregisters it. timeOffset turns event timestamps (since boot) into wall-clock microseconds.
 */
class SensorStreamHandler(
    @JvmField val sensorManager: SensorManager,
    sensorType: Int,
    @JvmField var samplingPeriod: Int = SensorManager.SENSOR_DELAY_NORMAL,
) : EventChannel.StreamHandler {
    @JvmField
    val sensor: Sensor? = sensorManager.getDefaultSensor(sensorType)

    @JvmField
    var sensorEventListener: SensorEventListener? = null

    @JvmField
    var timeOffset = 0L

    override fun onListen(arguments: Any?, events: EventSink) {
        if (sensor == null) {
            events.error("NO_SENSOR", "Sensor not found", "This device has no such sensor")
            return
        }
        timeOffset = System.currentTimeMillis() * 1000 - SystemClock.elapsedRealtimeNanos() / 1000
        sensorEventListener = SensorForwarder(this, events)
        sensorManager.registerListener(sensorEventListener, sensor, samplingPeriod)
    }

    override fun onCancel(arguments: Any?) {
        sensorEventListener?.let { sensorManager.unregisterListener(it) }
        sensorEventListener = null
    }
}
