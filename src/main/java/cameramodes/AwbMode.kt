/*
 * Pairs each auto-white-balance choice with the integer camera2 uses for that CONTROL_AWB_MODE,
 * which is read back through value.
 */
package cameramodes

import android.hardware.camera2.CameraMetadata

/**
 * Auto-white-balance modes, valued as camera2's CONTROL_AWB_MODE constants.
 */
enum class AwbMode(val value: Int) {
    OFF(CameraMetadata.CONTROL_AWB_MODE_OFF),
    AUTO(CameraMetadata.CONTROL_AWB_MODE_AUTO),
    INCANDESCENT(CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT),
    FLUORESCENT(CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT),
    DAYLIGHT(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT),
    CLOUDY_DAYLIGHT(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT)
}
