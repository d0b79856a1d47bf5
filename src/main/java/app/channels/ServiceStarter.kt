package app.channels

import android.content.Context
import android.content.Intent

/** Starts a service as a foreground service (API 26+). */
internal object ServiceStarter {
    fun start(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
