// Stand-in for androidx.credentials' cancellation hook: runs the callback when the signal is cancelled.
package app.codecs

import android.os.CancellationSignal

object CancellationWaiter {
    fun dispatch(signal: CancellationSignal?, callback: () -> Unit) {
        signal?.setOnCancelListener { callback() }
    }
}
