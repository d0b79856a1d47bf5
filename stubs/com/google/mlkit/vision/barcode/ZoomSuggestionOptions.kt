// Stand-in for ML Kit's ZoomSuggestionOptions: its callback, which a scanner calls with the zoom it suggests.
package com.google.mlkit.vision.barcode

class ZoomSuggestionOptions(@JvmField val zoomCallback: ZoomCallback) {
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
