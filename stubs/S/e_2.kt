// Stand-in for CameraX's zoom math: whether a float is zero within rounding.
package S

import kotlin.math.abs

object e_2 {
    @JvmStatic
    fun a(value: Float): Boolean = abs(value) < 2.0f * Math.ulp(abs(value))
}
