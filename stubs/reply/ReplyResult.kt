// Flutter's MethodChannel.Result under the name PluginDispatcher casts to.
package reply

typealias ReplyResult = channel.MethodResultSink
