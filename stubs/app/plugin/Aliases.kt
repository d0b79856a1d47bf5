// Flutter's MethodCall and BinaryMessenger under the names DispatchRunnable imports.
package app.plugin

typealias MethodCall = io.flutter.plugin.common.MethodCall
typealias BinaryMessenger = io.flutter.plugin.common.BinaryMessenger
