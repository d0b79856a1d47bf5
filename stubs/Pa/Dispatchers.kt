// Stand-in for kotlinx.coroutines' Executor.asCoroutineDispatcher() (b0_2) and CoroutineScope(context) (F_2).
package Pa

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class b0_2(private val executor: Executor) : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)
}

object F_2 {
    fun b(context: CoroutineContext): CoroutineScope = CoroutineScope(context)
}
