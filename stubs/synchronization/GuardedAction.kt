// Stand-in for data transport's SynchronizationGuard.CriticalSection.
package synchronization

fun interface GuardedAction {
    fun execute(): Any?
}
