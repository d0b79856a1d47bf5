// androidx.concurrent's CallbackToFutureAdapter Completer and Resolver under the names the files use.
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter

typealias FutureCompleter = CallbackToFutureAdapter.Completer<Any?>
typealias ValueListener = CallbackToFutureAdapter.Resolver<Any?>
