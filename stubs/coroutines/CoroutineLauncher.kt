// Stand-in for kotlinx.coroutines' builders facade (BuildersKt, renamed copy): runWith is runBlocking,
// launch is launch with its defaults mask.
package coroutines

import channels.Resumption
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object CoroutineLauncher {
    @JvmStatic
    fun runWith(context: CoroutineContext, block: Resumption): Any = runBlocking(context) { block.invoke() }

    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        mask: Int,
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)
}
