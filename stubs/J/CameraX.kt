// Stand-in for CameraX (obfuscated package J): CameraSelector (s_2) filtering by lens facing,
// CameraSelectionOptimizer's skipped-id heuristic (c_2), InitializationException (j0_2), CameraXConfig (A_2).
package J

import C.CameraDevices
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata.LENS_FACING_BACK
import android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT

class s_2(private val lensFacing: Int?) {
    fun b(): Int? = lensFacing

    fun a(cameraInfos: List<P.C_2>): List<P.C_2> =
        cameraInfos.filter { lensFacing == null || it.lensFacing() == lensFacing }
}

object c_2 {
    /** Back wanted and "0" faces back: skip "1"; front wanted and "1" faces front: skip "0". */
    fun a(devices: CameraDevices, lensFacing: Int?): String? = when (lensFacing) {
        LENS_FACING_BACK -> if (facing(devices, "0") == LENS_FACING_BACK) "1" else null
        LENS_FACING_FRONT -> if (facing(devices, "1") == LENS_FACING_FRONT) "0" else null
        else -> null
    }

    private fun facing(devices: CameraDevices, cameraId: String) =
        devices.metadata(cameraId).get(CameraCharacteristics.LENS_FACING)
}

class j0_2(cause: Throwable) : Exception(cause)

class A_2
