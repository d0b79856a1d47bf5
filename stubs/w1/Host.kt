// Stand-in (guess) for the activity-like host of CameraIdManager's second constructor: a registry key
// (u_3) and a listener list (n); and its model type (x_2).
package w1

class C_2(val u_3: Any?) {
    val n = Listeners()
}

class Listeners {
    val listeners = ArrayList<Any?>()

    fun a(listener: Any?) {
        listeners.add(listener)
    }
}

class x_2
