// Flutter's MethodChannel.Result under the name PluginDispatcher casts to.
package reply

typealias ReplyResult = io.flutter.plugin.common.MethodChannel.Result
