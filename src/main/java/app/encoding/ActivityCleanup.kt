package app.encoding

import android.content.Intent
import com.morna.hubmy.CallForegroundService
import com.morna.hubmy.MainActivity

/** Ends a call: stops the call service and takes the activity off the lock screen again. */
internal object ActivityCleanup {
    fun clean(activity: MainActivity) {
        activity.stopService(Intent(activity, CallForegroundService::class.java))
        activity.configureLockScreen(false)
    }
}
