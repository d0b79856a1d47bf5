// Stand-ins for camera-pipe's capture types: ImageReaderWrapper and its listener, frame metadata's 3A
// states (camera2 CONTROL_AF/AE/AWB_STATE), and CameraX's CameraControl zoom.
package capture

import camera.CapturedImage

interface ImageReader {
    fun acquireLatestImage(): CapturedImage?
}

fun interface ImageReaderListener {
    fun onImageAvailable(reader: ImageReader)
}

interface CaptureResult {
    fun afState(): AutoFocusState?

    fun aeState(): AutoExposureState?

    fun awbState(): AutoWhiteBalanceState?
}

enum class AutoFocusState { PASSIVE_FOCUSED, ACTIVE_SCAN, LOCKED_FOCUSED }

enum class AutoExposureState { CONVERGED }

enum class AutoWhiteBalanceState { CONVERGED }

interface ZoomControl {
    fun setZoomRatio(ratio: Float)
}
