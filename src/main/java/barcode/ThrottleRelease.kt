// The barcode scanner's runnable, kind 25: ends the NORMAL-speed throttle.
package barcode

class ThrottleRelease(private val target: Any?, kind: Int) : Runnable {
    override fun run() {
        (target as BarcodeDetector).throttled = false
    }
}
