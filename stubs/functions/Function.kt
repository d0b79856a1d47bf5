// Stand-in for Kotlin's Function1 (renamed copy) as the Java files call it.
package functions

fun interface Function {
    fun invoke(value: Any?): Any?
}
