/*
 * Wires five device sensors to Flutter, all sharing one SensorManager. Each sensor gets an
 * EventChannel named PREFIX/<name>, whose SensorStreamHandler starts and stops the sensor as Dart
 * listens and cancels. A sensor the device lacks still gets its channel, and its handler reports
 * an error on listen. One method channel at PREFIX/method is served by a PluginDispatcher given
 * this plugin.
 */
package sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import app.channels.PluginDispatcher
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** The sensors' channels: one event channel per sensor, and the method channel that sets sampling periods. */
class SensorsPlugin(context: Context, messenger: BinaryMessenger) {
    /**
     * sensorManager is declared above the handler fields because property initializers run in
     * order. If it were moved below them, handler() would read it before it is set.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @JvmField
    var accelerometerStreamHandler: SensorStreamHandler? = handler(messenger, "accelerometer", Sensor.TYPE_ACCELEROMETER)

    @JvmField
    var userAccelStreamHandler: SensorStreamHandler? = handler(messenger, "user_accel", Sensor.TYPE_LINEAR_ACCELERATION)

    @JvmField
    var gyroscopeStreamHandler: SensorStreamHandler? = handler(messenger, "gyroscope", Sensor.TYPE_GYROSCOPE)

    @JvmField
    var magnetometerStreamHandler: SensorStreamHandler? = handler(messenger, "magnetometer", Sensor.TYPE_MAGNETIC_FIELD)

    @JvmField
    var barometerStreamHandler: SensorStreamHandler? = handler(messenger, "barometer", Sensor.TYPE_PRESSURE)

    init {
        MethodChannel(messenger, "$PREFIX/method").setMethodCallHandler(PluginDispatcher(this, 0))
    }

    private fun handler(messenger: BinaryMessenger, name: String, type: Int) =
        SensorStreamHandler(sensorManager, type).also { EventChannel(messenger, "$PREFIX/$name").setStreamHandler(it) }

    companion object {
        const val PREFIX = "com.morna.hubmy/sensors"
    }
}
