package com.morna.hubmy

import android.app.Application
import androidx.work.Configuration

/**
 * The app. Gives WorkManager its configuration (no library manifest, so no InitializationProvider, is merged in).
 */
class HubmyApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
