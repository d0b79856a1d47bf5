package adapters

/** A plain function handed on as a one-argument function object; [kind] tells its origin. */
class FunctionAdapter<T, R>(private val f: (T) -> R, val kind: Int) : (T) -> R {
    override fun invoke(p1: T): R = f(p1)
}
