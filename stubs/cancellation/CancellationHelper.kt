// Stand-in for androidx.credentials' cancellation helper singleton.
package cancellation

object CancellationHelper {
    val current: CancellationHelper get() = this
}
