// Stand-in for CameraX's zoom math: whether a float is zero within rounding.
package S

import kotlin.math.abs

object ZoomMath {
    @JvmStatic
    fun nearZero(value: Float): Boolean = abs(value) < 2.0f * Math.ulp(abs(value))
}
