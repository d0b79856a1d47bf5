/*
 * Wraps a delegate function and, by kind, either transforms the delegate's result or converts the
 * argument before passing it to the delegate. Kinds 0 and 1 return the adjusted result. Kinds 2, 3
 * and 4 and the rest call the delegate for its effect and return Unit. Kind 4 turns camera zoom
 * values into a linear zoom from 0 to 1.
 */
package app.contacts2

import S.ZoomMath
import bridge.ContactBuilder
import com.google.mlkit.vision.barcode.common.Barcode
import scanner.JsonCodecs
import u.ZoomValue

class ValueMapper(@JvmField val kind: Int, @JvmField val delegate: Function1<Any?, Any?>) : Function1<Any?, Any?>
{
    override fun invoke(p0: Any?): Any?
    {
        return when (kind)
        {
            0 ->
            {
                val value = delegate.invoke(p0)
                // A null or non-Boolean result counts as false, so it comes back as true.
                !((value as? Boolean) ?: false)
            }

            1 ->
            {
                val value = delegate.invoke(p0)
                (value as String?) ?: ""
            }

            2 ->
            {
                val scope = p0 as pa.l_2
                // The delegate receives a ContactBuilder made from scope.a, not the scope itself.
                val contactBuilder = ContactBuilder(scope.a)
                delegate.invoke(contactBuilder)
                Unit
            }

            3 ->
            {
                val value = p0 as Int
                delegate.invoke(value)
                Unit
            }

            4 ->
            {
                val params = p0 as ZoomValue
                val linearZoom = params.linearZoom
                // A non-null linear zoom is passed on as it is, without the clamping below.
                var result = linearZoom ?: run {
                    val ratio = params.zoomRatio
                    val min = params.minZoomRatio
                    val max = params.maxZoomRatio
                    // A zero-width range or a zero ratio maps to 0, which also keeps the division
                    // below from using a zero denominator or 1/0. Ratios at either end map
                    // straight to 1 or 0.
                    if (ZoomMath.nearZero(min - max) || ZoomMath.nearZero(ratio))
                    {
                        0.0f
                    }
                    else if (ZoomMath.nearZero(ratio - max))
                    {
                        1.0f
                    }
                    else if (ZoomMath.nearZero(ratio - min))
                    {
                        0.0f
                    }
                    else
                    {
                        // Example: ratio=2, min=1, max=4 gives denom 1 - 0.25 = 0.75 and factor
                        // (1 - 0.5) / 0.75 ≈ 0.667.
                        val denom = (1.0f / min) - (1.0f / max)
                        val factor = ((1.0f / min) - (1.0f / ratio)) / denom
                        // Ratios outside the range are clamped. For example ratio=8, min=1, max=4
                        // gives (1 - 0.125) / 0.75 ≈ 1.167, which becomes 1.
                        if (factor < 0.0f) 0.0f else if (factor > 1.0f) 1.0f else factor
                    }
                }
                // The delegate always gets a Double, whichever path produced the value.
                delegate.invoke(result.toDouble())
                Unit
            }

            else ->
            {
                val list = p0 as List<*>
                // Each element is cast to Barcode before encoding, so any other element type
                // throws ClassCastException.
                delegate.invoke(list.map { JsonCodecs.encode(it as Barcode) })
                Unit
            }
        }
    }
}
