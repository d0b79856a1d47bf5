// Stand-in for camera2-pipe integration's Dagger components (obfuscated package y): the app component
// (camera devices and the camera component builder) and the per-camera component, whose camera
// provider gives one CameraInternal for the configured camera id.
package y

import C.CameraDevices
import java.util.function.Supplier

class CameraBuilder(val devices: CameraDevices)

class CameraAppComponent(val cameraBuilder: CameraBuilder) {
    fun cameraDevices(): CameraDevices = cameraBuilder.devices
}

class CameraComponent(builder: CameraBuilder, config: Ua.CameraConfig, streamSpecs: p3.StreamSpecsCalculator) {
    private val camera by lazy { P.CameraInternal(P.CameraInfoInternal(config.cameraId, builder.devices)) }
    val cameraInternal: Supplier<P.CameraInternal> = Supplier { camera }
}
