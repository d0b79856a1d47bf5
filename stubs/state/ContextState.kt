// Stand-in for kotlinx.coroutines' ThreadState (thread-context fold state).
package state

class ContextState
