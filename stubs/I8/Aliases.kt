// Flutter's MethodCall, MethodCallHandler, Result and EventSink under the names the call handler and
// the sensor forwarder import; all point at the channel stand-ins.
package I8

typealias o_2 = channel.MethodCall
typealias p_2 = channel.MethodCallHandler
typealias q_2 = channel.MethodResultSink
typealias h_2 = channel.EventSink
