/*
 * Routes Flutter method-channel calls to actions on MainActivity. The caseIndex, fixed at
 * construction, picks one of five handler groups, so each channel needs its own CallHandler
 * instance. Each group switches on call.method and replies through result, using notImplemented
 * for unknown names. It reads or changes activity state such as launchIntent, starts activities
 * and the call service, and posts the enable and disable requests to the UI thread.
 */
package app.channels

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import app.encoding.ActivityCleanup
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.morna.hubmy.CallForegroundService
import com.morna.hubmy.MainActivity
import com.morna.hubmy.WebViewActivity

internal class CallHandler(
    private val activity: MainActivity,
    private val caseIndex: Int,
) : MethodCallHandler {

    // Cada instancia atiende un canal distinto, elegido por este índice.
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Any index other than 0 to 3, including a negative one, falls through to
        // handleEnableToggle.
        when (this.caseIndex) {
            0 -> handleWebView(call, result)
            1 -> handleInitialWidgetIntent(call, result)
            2 -> handleFullScreenIntentSettings(call, result)
            3 -> handleCallForegroundService(call, result)
            else -> handleEnableToggle(call, result)
        }
    }

    // Abre WebViewActivity con la url y el título recibidos.
    private fun handleWebView(call: MethodCall, result: Result) {
        when (call.method) {
            "openWebView" -> {
                // Missing arguments become defaults, so openWebView never fails for lack of them.
                // The null success is sent once startActivity returns, not when the page loads.
                val url = call.argument<String?>("url") ?: "about:blank"
                val title = call.argument<String?>("title") ?: "App"
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                activity.startActivity(intent)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // Devuelve { app_id, target } del intent del widget con el que se lanzó la app, o null.
    // Se limpia tras consumirlo.
    private fun handleInitialWidgetIntent(call: MethodCall, result: Result) {
        when (call.method) {
            "getInitialWidgetIntent" -> {
                val extras: Intent? = activity.launchIntent
                // Only a launch intent whose action equals activity.openAppFromWidgetAction
                // counts. Any other intent is left in place and null is returned.
                if (extras != null && extras.getAction() == activity.openAppFromWidgetAction) {
                    val appId = extras.getStringExtra("app_id")
                    val target = extras.getStringExtra("target") ?: "runner"
                    // The intent is cleared before the blank check, so a second call returns null
                    // even if the first found no usable app_id.
                    activity.launchIntent = null
                    // For example, app_id "  " gives null, and app_id "x" with no target gives
                    // {app_id: "x", target: "runner"}.
                    if (appId == null || appId.isBlank()) {
                        result.success(null)
                    } else result.success(mapOf("app_id" to appId, "target" to target))
                } else {
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }
    }

    // Intents a pantalla completa y permisos MIUI (10020/10021). Antes de Android 14 (API 34)
    // el intent a pantalla completa siempre está permitido.
    private fun handleFullScreenIntentSettings(call: MethodCall, result: Result) {
        when (call.method) {
            "canUse" -> {
                // The result is true only if both parts hold. Full-screen intents must be allowed:
                // always below API 34, and on 34 and up as NotificationManager reports, where a
                // missing service counts as false. When isMiui() is true, checkAppOp must also
                // pass for both 10020 and 10021.
                result.success((if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) true else activity.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: false) && (!MainActivity.isMiui() || (activity.checkAppOp(10020) && activity.checkAppOp(10021))))
                return
            }
            "isMiui" -> {
                result.success(MainActivity.isMiui())
                return
            }
            "openSettings" -> {
                // If either op check fails, the two permission-editor screens and then app details
                // are tried in order, and the first that starts without throwing replies true. If
                // all three throw, control falls through to the standard path below.
                if (MainActivity.isMiui() && (!activity.checkAppOp(10020) || !activity.checkAppOp(10021))) {
                    for (intent in listOf(
                        Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                            setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                            putExtra("extra_pkgname", activity.getPackageName())
                        },
                        Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                            setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                            putExtra("extra_pkgname", activity.getPackageName())
                        },
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()))
                    )) {
                        try {
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            continue
                        }
                        result.success(true)
                        return
                    }
                }
                // Below API 34 the dedicated full-screen settings action is not tried, and false
                // is returned.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    result.success(false)
                    return
                }
                val settingsIntent = Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName()))
                var opened = true
                // If the dedicated screen cannot start, app details is tried instead. opened
                // becomes false only when both starts throw.
                try {
                    activity.startActivity(settingsIntent)
                } catch (e2: Exception) {
                    try {
                        activity.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())))
                    } catch (e3: Exception) {
                        opened = false
                    }
                }
                result.success(opened)
                return
            }
            else -> result.notImplemented()
        }
    }

    // Servicio en primer plano de la llamada: arranque/actualización, parada y bloqueo de pantalla.
    private fun handleCallForegroundService(call: MethodCall, result: Result) {
        when (call.method) {
            "lockScreen" -> {
                activity.configureLockScreen(call.argument<Boolean?>("on") ?: false)
                result.success(true)
                return
            }
            "start" -> {
                val peerName = call.argument<String?>("peer") ?: ""
                val intent = Intent(activity, CallForegroundService::class.java).apply {
                    // A service that CallForegroundService.isForeground reports as running
                    // receives the UPDATE action with the new extras instead of a second START.
                    action = if (CallForegroundService.isForeground) "com.morna.hubmy.CALL_FGS_UPDATE" else "com.morna.hubmy.CALL_FGS_START"
                    putExtra("peer", peerName)
                    // The "chronometer" argument is forwarded under the extra key "chrono".
                    // Missing booleans default to false and missing strings to "".
                    putExtra("video", call.argument<Boolean?>("video") ?: false)
                    putExtra("status", call.argument<String?>("status") ?: "")
                    putExtra("chrono", call.argument<Boolean?>("chronometer") ?: false)
                }
                // A start failure is logged and answered as false, not as a channel error.
                result.success(try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ServiceStarter.start(activity, intent) else activity.startService(intent)
                    true
                } catch (e: Exception) {
                    Log.w("CallFgService", "no se pudo arrancar el servicio de llamada", e)
                    false
                })
                return
            }
            "stop" -> {
                // The reply is true whatever ActivityCleanup.clean does, since no outcome is
                // checked.
                ActivityCleanup.clean(activity)
                result.success(true)
                return
            }
            else -> result.notImplemented()
        }
    }

    // Activa/desactiva mediante ActivityRunnable en el hilo de UI.
    private fun handleEnableToggle(call: MethodCall, result: Result) {
        when (call.method) {
            "disable" -> {
                // The reply of true is sent without waiting for the runnable or learning its
                // outcome. Disable passes 1 and enable passes 0.
                activity.runOnUiThread(ActivityRunnable(activity, 1))
                result.success(true)
                return
            }
            "enable" -> {
                activity.runOnUiThread(ActivityRunnable(activity, 0))
                result.success(true)
                return
            }
            else -> result.notImplemented()
        }
    }
}
