// Stand-in for Flutter's MethodCall. `a` and `a(key)` are the names the call handler reads them by.
package io.flutter.plugin.common

open class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    @JvmField
    val a: String? = method

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException()
    }

    fun <T> a(key: String): T? = argument(key)
}
