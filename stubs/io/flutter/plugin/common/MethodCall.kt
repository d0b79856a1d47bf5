// Stand-in for Flutter's MethodCall: the method's name and its arguments.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException()
    }
}
