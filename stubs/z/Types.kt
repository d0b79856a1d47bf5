// Stand-ins for obfuscated classes of package z: an owner with a coroutine scope, a retried target,
// and the suspend block that retries it.
package z

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class f0_2(@JvmField val e: CoroutineScope)

class k0_2(@JvmField val b: f0_2) {
    val retried = ArrayList<x0_2>()
}

class x0_2

/** A suspend block (CoroutineScope, Continuation) -> Any? that records the retry on its owner. */
class g0_2(val owner: k0_2, val target: x0_2, p2: Any?, p3: Any?) : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        synchronized(owner) { owner.retried.add(target) }
        return Unit
    }
}
