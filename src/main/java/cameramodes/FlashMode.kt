package cameramodes

import android.hardware.camera2.CameraMetadata

/**
 * Flash modes, valued as camera2's FLASH_MODE constants.
 */
enum class FlashMode(val value: Int) {
    OFF(CameraMetadata.FLASH_MODE_OFF),
    SINGLE(CameraMetadata.FLASH_MODE_SINGLE),
    TORCH(CameraMetadata.FLASH_MODE_TORCH)
}
