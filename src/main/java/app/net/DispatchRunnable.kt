/*
 * Runs one deferred action chosen by an integer tag, using a target and three argument slots given
 * to the constructor. The actions are enqueuing an OkHttp call, opening a URI or a ringtone picker
 * from an Activity, forwarding four WebViewClient callbacks to Flutter over a message channel,
 * rescheduling or updating WorkManager work, passing an error to a reply result, and forwarding
 * camera capture outcomes. The constructor only stores values and run does every cast, so the tag
 * decides which types the slots must hold. run returns nothing, so outcomes travel only through
 * the callbacks, sinks and Operation objects it is given.
 */
package app.net

import app.activity.RequestState
import app.activity.ResultSink
import app.camera2.CaptureCallbackImpl
import app.channel.ReplyResult
import app.codecs.Enqueuer
import app.encoding.ArrayUtils
import app.errors.ErrorMessages
import io.flutter.plugin.common.BasicMessageChannel
import app.operation.OperationImpl
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import app.rpc.ResponseCallback
import app.support.ResultCallback
import app.webview.InstanceManager
import app.webview.ReplyHandler
import app.webview.WebViewClientProxy
import app.work.model.CallbackWrapper
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.RingtoneManager
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.Operation
import androidx.work.WorkInfo
import androidx.work.WorkRequest
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import com.cloudwebrtc.webrtc.utils.AnyThreadResult
import com.cloudwebrtc.webrtc.utils.AnyThreadSink
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

class DispatchRunnable : Runnable {
    /**
     * Selects the branch in run: 0 through 12 each have a case, and every other value, negative
     * ones included, runs the capture-failure case.
     */
    val tag: Int
    /**
     * The types expected here and in p1 to p3 depend on tag; a value of the wrong type is caught
     * only when run casts it, not at construction.
     */
    val target: Any?
    val p1: Any?
    val p2: Any?
    val p3: Any?


    constructor(
        target: Any?, arg1: Any?, arg2: Any?, arg3: Any?, tag: Int
    ) {
        this.tag = tag
        this.target = target
        this.p1 = arg1
        this.p2 = arg2
        this.p3 = arg3
    }

    /**
     * Performs the single action for the tag and returns; running the same instance again repeats
     * the action with the same values.
     */
    override fun run() {
        when (tag) {
            0 -> {
                val holder: HttpClientHolder = target as HttpClientHolder
                val requestBuilder: Request.Builder = p1 as Request.Builder
                val responseCallback = p2 as ResponseCallback?
                val errorCallback = p3 as ResponseCallback?
                val client: OkHttpClient = holder.client
                // The request is built only when run executes, so headers added to the builder
                // beforehand, for example through HeaderConsumer, are included.
                val request: Request = requestBuilder.build()
                // A new Call is made on every run, so a second run of this instance sends a second
                // request rather than reusing the first call.
                val realCall = client.newCall(request)
                // enqueue returns at once; the wrapper is invoked later on a thread from the
                // dispatcher executor that HttpClientHolder sets up.
                val callbackWrapper: CallbackWrapper =
                    CallbackWrapper(responseCallback, errorCallback, 14, false)
                // enqueue's compare-and-set succeeds only once per call object; if it is already
                // true, it throws IllegalStateException with "Already Executed" and nothing is
                // enqueued.
                // Either callback may be null; both go into the wrapper as given.
                realCall.enqueue(callbackWrapper)
                return
            }

            1 -> {
                val activity: Activity = target as Activity
                // A null uri still builds an ACTION_VIEW intent, just one with no data.
                val uri = p1 as Uri?
                val preventionDivider: ResultSink = p2 as ResultSink
                val result = p3 as ReplyResult?
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        uri
                    )
                )
                // deliver is reached only if startActivity returns; when no activity handles the
                // intent, startActivity throws ActivityNotFoundException and the sink is never
                // told.
                preventionDivider.deliver(
                    result,
                    null
                )
                return
            }

            2 -> {
                val activity: Activity = target as Activity
                val requestState: RequestState = p1 as RequestState
                val type: String? = p2 as String?
                val call: MethodCall = p3 as MethodCall
                val intent: Intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                // TYPE_ALL stays unless the lowercased type is one of the three names: "Alarm"
                // becomes "alarm" and selects TYPE_ALARM, while "music" keeps TYPE_ALL.
                var ringtoneType: Int = RingtoneManager.TYPE_ALL
                // Locale.ROOT keeps the match independent of the device locale; under a Turkish
                // locale, default lowercasing would turn "RINGTONE" into a dotless-i form that
                // matches nothing.
                when (type!!.lowercase(Locale.ROOT)) {
                    "ringtone" -> ringtoneType = RingtoneManager.TYPE_RINGTONE
                    "notification" -> ringtoneType = RingtoneManager.TYPE_NOTIFICATION
                    "alarm" -> ringtoneType = RingtoneManager.TYPE_ALARM
                }
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType)
                // existingUri is read from the method call's arguments, not from the slots; when
                // the key is absent, the extra is put as null.
                val existingUri = call.argument("existingUri") as String?
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, if (existingUri == null) null else Uri.parse(existingUri)
                )
                // The picker is asked to list both a default entry and a silent entry.
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true
                )
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true
                )
                // The chosen ringtone comes back later through the activity's result callback
                // under requestState.requestCode; this branch does not wait for it.
                activity.startActivityForResult(intent, requestState.requestCode)
                return
            }

            3 -> {
                val proxy = target as WebViewClientProxy
                val webView = p1 as WebView
                val dontResend = p2 as Message
                val resend = p3 as Message
                // Each WebView callback case first checks that the proxy is registered in the
                // instance manager held in registrar.secondary; if it is not, the error is
                // reported and nothing is sent.
                val registrar = proxy.api.registrar
                if (!(registrar.secondary as InstanceManager)
                        .containsInstance(proxy)
                ) {
                    ErrorMessages.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }
                // A channel is created on every call, on registrar.primary with the codec from
                // getLazyInstance, and the four objects are sent in order as one list whose reply
                // goes to the ReplyHandler.
                BasicMessageChannel(
                    registrar.primary as BinaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission",
                    registrar.getLazyInstance(),
                    null
                ).send(
                    ArrayUtils.asList(proxy, webView, dontResend, resend),
                    ReplyHandler(
                        ResultCallback(9),
                        15
                    )
                )
                return
            }

            // Same check-then-send order as the form-resubmission case; only the channel name, the
            // last two objects and the handler's number differ.
            4 -> {
                val proxy = target as WebViewClientProxy
                val webView = p1 as WebView
                val sslErrorHandler = p2 as SslErrorHandler
                // The SslErrorHandler is only forwarded; this branch calls neither proceed nor
                // cancel on it.
                val sslError = p3 as SslError
                val registrar = proxy.api.registrar
                if (!(registrar.secondary as InstanceManager)
                        .containsInstance(proxy)
                ) {
                    ErrorMessages.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }
                BasicMessageChannel(
                    registrar.primary as BinaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError",
                    registrar.getLazyInstance(),
                    null
                ).send(
                    ArrayUtils.asList(proxy, webView, sslErrorHandler, sslError),
                    ReplyHandler(
                        ResultCallback(9),
                        16
                    )
                )
                return
            }

            // Request errors here, and HTTP errors in the next case, go through the same check and
            // send, with the request followed by its error or response in the list.
            5 -> {
                val proxy: WebViewClientProxy = target as WebViewClientProxy
                val webView = p1 as WebView
                val webResourceRequest = p2 as WebResourceRequest
                val webResourceError = p3 as WebResourceError
                val registrar = proxy.api.registrar
                if (!(registrar.secondary as InstanceManager)
                        .containsInstance(proxy)
                ) {
                    ErrorMessages.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }
                BasicMessageChannel(
                    registrar.primary as BinaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError",
                    registrar.getLazyInstance(),
                    null
                ).send(
                    ArrayUtils.asList(
                        proxy,
                        webView,
                        webResourceRequest,
                        webResourceError
                    ),
                    ReplyHandler(
                        ResultCallback(9),
                        12
                    )
                )
                return
            }

            6 -> {
                val proxy: WebViewClientProxy = target as WebViewClientProxy
                val webView = p1 as WebView
                val webResourceRequest = p2 as WebResourceRequest
                val webResourceResponse = p3 as WebResourceResponse
                val registrar = proxy.api.registrar
                if (!(registrar.secondary as InstanceManager)
                        .containsInstance(proxy)
                ) {
                    ErrorMessages.report(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.",
                        ""
                    )
                    return
                }
                BasicMessageChannel(
                    registrar.primary as BinaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError",
                    registrar.getLazyInstance(),
                    null
                ).send(
                    ArrayUtils.asList(
                        proxy,
                        webView,
                        webResourceRequest,
                        webResourceResponse
                    ),
                    ReplyHandler(
                        ResultCallback(9),
                        5
                    )
                )
                return
            }

            // Target and slots reach the static method with only the casts applied; p3 goes
            // uncast, so any object, null included, is accepted.
            7 -> {
                AnyThreadResult.a(
                    target as AnyThreadResult, p1 as String?, p2 as String?, p3
                )
                return
            }

            // Same pattern as the previous case, with AnyThreadSink in place of AnyThreadResult.
            8 -> {
                AnyThreadSink.b(
                    target as AnyThreadSink, p1 as String?, p2 as String?, p3
                )
                return
            }

            9 -> {
                val schedulers: List<Scheduler> =
                    target as List<Scheduler>
                val workSpecRef: WorkGenerationalId = p1 as WorkGenerationalId
                val configuration: Configuration =
                    p2 as Configuration
                val workDatabase: WorkDatabase = p3 as WorkDatabase
                val iterator: Iterator<Scheduler> = schedulers.iterator()
                while (iterator.hasNext()) {
                    // Only workSpecId is passed to cancel, so the generation held in workSpecRef
                    // plays no part here.
                    iterator.next().cancel(workSpecRef.workSpecId)
                }
                // schedule runs only after every scheduler in the list has cancelled the id, and
                // it is given that same list.
                Schedulers.schedule(configuration, workDatabase, schedulers)
                return
            }

            10 -> {
                val workManager: WorkManagerImpl = target as WorkManagerImpl
                // operation carries the outcome: every path below either sets a SUCCESS or FAILURE
                // state or hands over to enqueueNew without setting one.
                val operation: OperationImpl = p1 as OperationImpl
                val enqueueNew: () -> Unit = p2 as () -> Unit
                val workRequest = p3 as WorkRequest
                val workSpecDao = workManager.workDatabase.workSpecDao()
                // The unique name is fixed as "hot_apps_refresh"; the query returns an
                // id-and-state pair for each spec stored under it.
                val list = workSpecDao.getWorkSpecIdAndStatesForName("hot_apps_refresh")

                // More than one entry means a chain; the update is refused with a FAILURE rather
                // than applied to part of it.
                if (list.size > 1) {
                    val explanation: String = ("Can't apply "
                            + "UPDATE"
                            + " policy to the chains of work.")
                    operation.setState(Operation.State.FAILURE(UnsupportedOperationException(explanation)))
                    return
                }
                val workInfoPojo: WorkSpec.IdAndState? = list.firstOrNull()
                // Nothing is stored under the name, so enqueueNew is invoked in place of an update.
                if (workInfoPojo == null) {
                    enqueueNew.invoke()
                    return
                }
                val currentState = workInfoPojo.state
                val workSpecId: String = workInfoPojo.id
                val workSpec: WorkSpec? = workSpecDao.getWorkSpec(workSpecId)
                // An id with no stored spec ends in a FAILURE, not a fresh enqueue.
                if (workSpec == null) {
                    val explanation: String =
                        ("WorkSpec with " + workSpecId + ", that matches a name \""
                                + "hot_apps_refresh" + "\", wasn't found")
                    operation.setState(Operation.State.FAILURE(IllegalStateException(explanation)))
                    return
                }

                // The check looks at the stored spec, not the new request, so a stored one-time
                // spec fails even when workRequest is periodic.
                if (!workSpec.isPeriodic) {
                    val explanation: String =
                        ("Can't update OneTimeWorker to Periodic Worker. "
                                + "Update operation must preserve worker's type.")
                    operation.setState(Operation.State.FAILURE(UnsupportedOperationException(explanation)))
                    return
                }

                // A cancelled periodic spec is deleted before enqueueNew is invoked, rather than updated
                // in place.
                if (currentState === WorkInfo.State.CANCELLED) {
                    // The delete runs before enqueueNew, so the cancelled spec is already gone
                    // when the replacement is enqueued.
                    workSpecDao.delete(workSpecId)
                    enqueueNew.invoke()
                    return
                }

                // copy of the new request's spec that keeps the existing id
                val newWorkSpec = workRequest.workSpec.copy(id = workInfoPojo.id)
                // Any throwable from applyUpdate, errors included, becomes a FAILURE, so on this
                // path operation always ends in SUCCESS or FAILURE.
                try {
                    // For example, a single ENQUEUED periodic entry reaches this call with its id
                    // kept, and it ends in SUCCESS unless applyUpdate throws.
                    Enqueuer.applyUpdate(
                        workManager.processor,
                        workManager.workDatabase,
                        workManager.configuration,
                        workManager.schedulers,
                        newWorkSpec,
                        workRequest.tags
                    )
                    operation.setState(Operation.SUCCESS)
                } catch (throwable: Throwable) {
                    operation.setState(Operation.State.FAILURE(throwable))
                }
                return
            }

            11 -> {
                val replyResult: ReplyResult = target as ReplyResult
                val code = p1 as String?
                val message = p2 as String?
                val details = p3
                (replyResult.delegate as ReplyResult).error(
                    code, message, details
                )
                return
            }

            // Tag 12 and any unmatched tag forward to the delegate of the CaptureCallbackImpl,
            // passing session, request and result or failure in slot order.
            12 -> {
                (target as CaptureCallbackImpl).delegate.onCaptureCompleted(
                    p1 as CameraCaptureSession,
                    p2 as CaptureRequest,
                    p3 as TotalCaptureResult
                )
                return
            }

            else -> {
                (target as CaptureCallbackImpl).delegate.onCaptureFailed(
                    p1 as CameraCaptureSession,
                    p2 as CaptureRequest,
                    p3 as CaptureFailure
                )
                return
            }
        }
    }
}
