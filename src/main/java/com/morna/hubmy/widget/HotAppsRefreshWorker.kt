package com.morna.hubmy.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkerParameters
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.EnqueueRunnable
import app.net.DispatchRunnable
import app.operation.OperationImpl
import app.widget.FeaturedApp
import app.widget.FeaturedAppLite
import app.widget.FeaturedAppsFetcher
import com.morna.hubmy.R
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The periodic work "hot_apps_refresh": fetches the featured apps into the hot apps widget's rows.
 * The featured list is `{"apps": [{"id", "name", "slug", "iconUrl"}, ...]}`.
 */
class HotAppsRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = FeaturedAppsFetcher(this).fetch()

    /** GETs [url]: its body, or null on a non-success status. */
    fun fetchJson(url: String): String? =
        client.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body.string() else null }

    fun parseApps(json: String): List<FeaturedAppLite> {
        val apps = JSONObject(json).getJSONArray("apps")
        return (0 until apps.length()).map { i ->
            val o = apps.getJSONObject(i)
            FeaturedAppLite(o.getString("id"), o.getString("name"), o.getString("slug"), o.getString("iconUrl"))
        }
    }

    /** Saves the icon as `<dir>/<appId>.png`: its path, or null when it can't be had. */
    fun downloadIcon(iconUrl: String, appId: String, dir: File): String? = try {
        client.newCall(Request.Builder().url(iconUrl).build()).execute().use {
            if (it.isSuccessful) File(dir, "$appId.png").apply { writeBytes(it.body.bytes()) }.path else null
        }
    } catch (_: IOException) {
        null
    }

    /** Writes the rows WidgetRemoteViewsFactory reads for kind 0, dropping those of an earlier run. */
    fun saveApps(context: Context, apps: List<FeaturedApp>) {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        prefs.all.keys.filter { it.startsWith("hot_app_") }.forEach { edit.remove(it) }
        apps.forEachIndexed { i, app ->
            edit.putString("hot_app_${i}_id", app.id).putString("hot_app_${i}_name", app.name)
                .putString("hot_app_${i}_slug", app.slug).putString("hot_app_${i}_iconPath", app.iconPath)
        }
        edit.putInt("hot_apps_count", apps.size).commit()
    }

    fun notifyWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, HotAppsWidgetProvider::class.java))
        manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
    }

    companion object {
        const val WORK_NAME = "hot_apps_refresh"
        private val client = OkHttpClient()

        fun schedule(context: Context) {
            enqueueUpdating(WorkManagerImpl.getInstance(context),
                PeriodicWorkRequest.Builder(HotAppsRefreshWorker::class.java, 1, TimeUnit.HOURS).build())
        }

        /**
         * Unique periodic work under [WORK_NAME] with the UPDATE policy: DispatchRunnable tag 10 on WorkManager's
         * task thread, which enqueues [request] anew when nothing is stored under the name.
         */
        fun enqueueUpdating(workManager: WorkManagerImpl, request: PeriodicWorkRequest): Operation {
            val operation = OperationImpl()
            val enqueueNew = {
                EnqueueRunnable.enqueue(WorkContinuationImpl(workManager, WORK_NAME, ExistingWorkPolicy.KEEP, listOf(request)))
                operation.setState(Operation.SUCCESS)
            }
            workManager.workTaskExecutor.executeOnTaskThread(DispatchRunnable(workManager, operation, enqueueNew, request, 10))
            return operation
        }
    }
}
