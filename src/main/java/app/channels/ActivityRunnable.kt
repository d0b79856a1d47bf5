package app.channels

import android.view.WindowManager
import com.morna.hubmy.MainActivity

/** Run on the UI thread: kind 1 ("disable") turns screenshots and screen recording off (FLAG_SECURE), kind 0 ("enable") on. */
internal class ActivityRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
