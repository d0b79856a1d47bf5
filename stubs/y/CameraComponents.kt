// Stand-in for camera2-pipe integration's Dagger components (obfuscated package y): the app component
// (a_2: camera devices and the camera component builder) and the per-camera component (b_2), whose
// provider z gives one CameraInternal for the configured camera id.
package y

import C.CameraDevices
import java.util.function.Supplier

class CameraBuilder(val devices: CameraDevices)

class a_2(private val devices: CameraDevices, val b: CameraBuilder) {
    fun a(): CameraDevices = devices
}

class b_2(builder: CameraBuilder, config: Ua.u_2, streamSpecs: p3.c_2) {
    private val camera by lazy { P.E_2(P.C_2(config.cameraId, builder.devices)) }
    val z: Supplier<P.E_2> = Supplier { camera }
}
