// Flutter's MethodChannel.Result under the name the contacts plugin imports.
package result

typealias ReplyResult = io.flutter.plugin.common.MethodChannel.Result
