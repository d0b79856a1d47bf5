// Stand-in for CameraX core (obfuscated package P): CameraThreadConfig (f_2), CameraInfoInternal (C_2,
// lens facing from the camera's metadata), CameraInternal (E_2), CameraUnavailableException (O_2).
package P

import C.CameraDevices
import android.hardware.camera2.CameraCharacteristics
import java.util.concurrent.Executor

class f_2(val a: Executor)

class C_2(private val cameraId: String, private val devices: CameraDevices) {
    fun e(): String = cameraId

    fun lensFacing(): Int? = devices.metadata(cameraId).get(CameraCharacteristics.LENS_FACING)
}

class E_2(private val info: C_2) {
    fun q(): C_2 = info
}

class O_2(message: String) : Exception(message)
