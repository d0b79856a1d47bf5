/*
 * Reads a Boolean call argument, or the default when it is absent.
 */
package args

import io.flutter.plugin.common.MethodCall

object ArgReader {
    fun getBoolean(call: MethodCall, key: String, default: Boolean): Boolean = call.argument<Boolean>(key) ?: default
}
