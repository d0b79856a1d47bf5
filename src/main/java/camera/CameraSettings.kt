package camera

import android.hardware.camera2.params.MeteringRectangle
import cameramodes.AeMode
import cameramodes.AfMode
import cameramodes.AwbMode
import cameramodes.FlashMode

/**
 * One snapshot of the camera2 settings held by CameraSettingsStore; null means not set.
 */
data class CameraSettings(
    val aeMode: AeMode? = null,
    val afMode: AfMode? = null,
    val awbMode: AwbMode? = null,
    val flashMode: FlashMode? = null,
    val aeRegions: List<MeteringRectangle>? = null,
    val afRegions: List<MeteringRectangle>? = null,
    val awbRegions: List<MeteringRectangle>? = null,
    val aeLock: Boolean? = null,
    val videoStabilization: Boolean? = null,
    val awbLock: Boolean? = null
)
