// Stand-in for camera2-pipe integration's CameraConfig: the camera id a camera component is built for.
package Ua

class CameraConfig(val cameraId: String)
