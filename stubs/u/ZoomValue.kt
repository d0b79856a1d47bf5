// Stand-in for CameraX's zoom value: the zoom ratio, its minimum and maximum, and the linear zoom when given.
package u

class ZoomValue(
    @JvmField val zoomRatio: Float,
    @JvmField val minZoomRatio: Float,
    @JvmField val maxZoomRatio: Float,
    @JvmField val linearZoom: Float?,
)
