// Flutter's MethodCall and BinaryMessenger under the names DispatchRunnable imports.
package app.plugin

typealias MethodCall = channel.MethodCall
typealias BinaryMessenger = channel.BinaryMessenger
