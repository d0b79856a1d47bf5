/*
 * Five auto-focus choices: OFF for manual focus, AUTO and MACRO for triggered focus scans, and two
 * continuous modes that refocus steadily for video or pictures.
 */
package cameramodes

import android.hardware.camera2.CameraMetadata

/**
 * Auto-focus modes, valued as camera2's CONTROL_AF_MODE constants.
 */
enum class AfMode(val value: Int) {
    OFF(CameraMetadata.CONTROL_AF_MODE_OFF),
    AUTO(CameraMetadata.CONTROL_AF_MODE_AUTO),
    MACRO(CameraMetadata.CONTROL_AF_MODE_MACRO),
    CONTINUOUS_VIDEO(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO),
    CONTINUOUS_PICTURE(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
}
