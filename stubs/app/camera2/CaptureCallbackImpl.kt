// Stand-in for camera2-pipe's capture callback forwarder: the framework's capture callbacks go on to the
// delegate on the executor, through DispatchRunnable (tag 12 completed, 13 failed).
package app.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import app.net.DispatchRunnable
import java.util.concurrent.Executor

class CaptureCallbackImpl(val delegate: CameraCaptureSession.CaptureCallback, val executor: Executor) :
    CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
        executor.execute(DispatchRunnable(this, session, request, result, 12))

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) =
        executor.execute(DispatchRunnable(this, session, request, failure, 13))
}
