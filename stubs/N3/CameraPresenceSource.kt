// Stand-in for camera2-pipe integration's camera presence source: built from the camera availability
// source, a scope, the initial camera ids and the context.
package N3

import android.content.Context
import android.hardware.camera2.CameraManager
import kotlinx.coroutines.CoroutineScope

class CameraPresenceSource(cameraAvailability: CameraManager, scope: CoroutineScope, initialCameraIds: List<String>, context: Context)
