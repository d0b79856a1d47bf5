// kotlinx.coroutines' CoroutineScope under the name PluginDispatcher casts to.
package scopes

typealias BoundScope = kotlinx.coroutines.CoroutineScope
