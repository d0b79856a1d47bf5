package app.sensors

/** The stream handler that owns a SensorForwarder. */
typealias SensorHolder = sensors.SensorStreamHandler
