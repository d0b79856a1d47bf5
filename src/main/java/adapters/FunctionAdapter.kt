package adapters

/** A plain function handed on as a one-argument function object; the kind is not read. */
class FunctionAdapter<T, R>(private val f: (T) -> R, kind: Int) : (T) -> R {
    override fun invoke(p1: T): R = f(p1)
}
