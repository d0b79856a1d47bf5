// Stand-in for androidx.credentials' cancellation check.
package credentials

import android.os.CancellationSignal

object CancellationUtil {
    fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true
}
