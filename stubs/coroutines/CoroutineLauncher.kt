// Stand-in for kotlinx.coroutines' BuildersKt (renamed copy): runWith is runBlocking.
package coroutines

import channels.Resumption
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.runBlocking

object CoroutineLauncher {
    @JvmStatic
    fun runWith(context: CoroutineContext, block: Resumption): Any = runBlocking(context) { block.invoke() }
}
