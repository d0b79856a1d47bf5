// Flutter's MethodCall under the name the contacts plugin imports.
package invocation

typealias MethodCall = io.flutter.plugin.common.MethodCall
