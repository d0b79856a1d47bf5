// Stand-in for camera-pipe's frame metadata holder: the capture result of a frame.
package metadata

import capture.CaptureResult

class CameraCaptureMetadata(@JvmField val captureResult: CaptureResult?)
