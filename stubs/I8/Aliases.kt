// Flutter's MethodCall, MethodCallHandler, Result and EventSink under the names the call handler and
// the sensor forwarder import; all point at the Flutter stand-ins.
package I8

typealias o_2 = io.flutter.plugin.common.MethodCall
typealias p_2 = io.flutter.plugin.common.MethodChannel.MethodCallHandler
typealias q_2 = io.flutter.plugin.common.MethodChannel.Result
typealias h_2 = io.flutter.plugin.common.EventChannel.EventSink
