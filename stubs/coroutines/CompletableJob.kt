// kotlinx.coroutines' CompletableJob under the name PluginDispatcher imports.
package coroutines

typealias CompletableJob = kotlinx.coroutines.CompletableJob
