// Stand-in for media3's MediaLoadData: the data type of a load.
package loading

class SensorEventSink(@JvmField val type: Int)
