// Stand-in for CameraX's zoom value: ratio a, minimum b, maximum c, and the linear zoom d when given.
package u

class P_2(@JvmField val a: Float, @JvmField val b: Float, @JvmField val c: Float, @JvmField val d: Float?)
