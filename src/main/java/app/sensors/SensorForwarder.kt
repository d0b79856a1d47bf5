/*
 * Forwards each sensor reading to a Flutter event sink as a double array whose last slot holds a
 * timestamp built from holder.timeOffset.
 */
package app.sensors

import io.flutter.plugin.common.EventChannel.EventSink
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

internal class SensorForwarder(private val holder: SensorHolder, private val eventSink: EventSink) : SensorEventListener {
    override fun onAccuracyChanged(sensor: Sensor, i: Int) {}

    // Envía los valores del sensor seguidos de la marca de tiempo en la última posición.
    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        // The array has one extra slot, so three sensor values give four entries, with index 3
        // holding the time.
        val sample = DoubleArray(values.size + 1)
        for (index in values.indices) {
            sample[index] = values[index].toDouble()
        }
        // SensorEvent.timestamp is in nanoseconds. Integer division by 1000 truncates it to
        // microseconds before timeOffset is added.
        val timestampInMicros = holder.timeOffset + event.timestamp / 1000
        sample[event.values.size] = timestampInMicros.toDouble()
        eventSink.success(sample)
    }
}
