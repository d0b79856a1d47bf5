// Stand-in for CameraX (obfuscated package J): CameraSelector filtering by lens facing,
// CameraSelectionOptimizer's skipped-id heuristic, InitializationException, CameraXConfig.
package J

import C.CameraDevices
import android.hardware.camera2.CameraMetadata.LENS_FACING_BACK
import android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT

class CameraSelector(val lensFacing: Int?) {
    fun filter(cameraInfos: List<P.CameraInfoInternal>): List<P.CameraInfoInternal> =
        cameraInfos.filter { lensFacing == null || it.lensFacing() == lensFacing }
}

object CameraSelectionOptimizer {
    /** Back wanted and "0" faces back: skip "1"; front wanted and "1" faces front: skip "0". */
    fun skippedCameraId(devices: CameraDevices, lensFacing: Int?): String? = when (lensFacing) {
        LENS_FACING_BACK -> if (P.CameraInfoInternal("0", devices).lensFacing() == LENS_FACING_BACK) "1" else null
        LENS_FACING_FRONT -> if (P.CameraInfoInternal("1", devices).lensFacing() == LENS_FACING_FRONT) "0" else null
        else -> null
    }
}

class InitializationException(cause: Throwable) : Exception(cause)

class CameraXConfig
