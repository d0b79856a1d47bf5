// Stand-in for kotlinx-coroutines-guava's Job.asListenableFuture completion handler (kind 18): a job's
// end completes the future's completer.
package app.core

import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.concurrent.CancellationException

class IndexedCallback(private val completer: CallbackToFutureAdapter.Completer<Any?>, index: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (cause) {
            null -> completer.set(Unit)
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(cause)
        }
    }
}
