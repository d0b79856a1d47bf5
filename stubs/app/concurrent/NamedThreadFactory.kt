// Stand-in for the RPC client's thread factory: numbered daemon threads named after its kind.
package app.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(private val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "rpc-$kind-${count.incrementAndGet()}").apply { isDaemon = true }
}
