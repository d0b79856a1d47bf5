// Stand-in for the web view plugin's pigeon result callback (kind 9: the host keeps no result, a
// failure is logged).
package app.support

import android.util.Log

class ResultCallback(kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        result.exceptionOrNull()?.let { Log.w("ResultCallback", it) }
    }
}
