/*
 * Five auto-exposure choices: OFF leaves exposure to manual settings, and the flash variants let
 * auto-exposure fire the flash automatically, always, or with red-eye reduction.
 */
package cameramodes

import android.hardware.camera2.CameraMetadata

/**
 * Auto-exposure modes, valued as camera2's CONTROL_AE_MODE constants.
 */
enum class AeMode(val value: Int) {
    OFF(CameraMetadata.CONTROL_AE_MODE_OFF),
    ON(CameraMetadata.CONTROL_AE_MODE_ON),
    ON_AUTO_FLASH(CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH),
    ON_ALWAYS_FLASH(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
    ON_AUTO_FLASH_REDEYE(CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)
}
