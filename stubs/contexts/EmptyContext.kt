// Stand-in for kotlin.coroutines.EmptyCoroutineContext (renamed copy); hands on to the real one.
package contexts

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object EmptyContext : CoroutineContext by EmptyCoroutineContext
