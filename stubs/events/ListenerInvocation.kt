// Stand-in for media3's ListenerSet.Event: one event, played on each listener.
package events

fun interface ListenerInvocation {
    fun invoke(listener: Any?)
}
