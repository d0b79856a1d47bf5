/*
 * Runs one refresh of featured apps for the widget worker. It reads the API base url from shared
 * preferences, then fetches and parses the featured list. It downloads icons for up to five apps,
 * saves the result and notifies the widgets. A null response or any exception gives retry for
 * early attempts and failure after that.
 */
package app.widget

import android.content.Context
import androidx.work.ListenableWorker
import com.morna.hubmy.widget.HotAppsRefreshWorker
import java.io.File

/**
 * 从 API 获取推荐应用数据（最多 5 个）
 * 下载图标到本地，保存结果并刷新小组件
 */
class FeaturedAppsFetcher(
    private val worker: HotAppsRefreshWorker
) {
    suspend fun fetch(): ListenableWorker.Result {
        val ctx = worker.applicationContext
        val prefs = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        // 1) 读取 api_base_url（为空或空白时使用默认地址）
        val baseUrl = prefs.getString("api_base_url", null)?.takeIf { it.isNotBlank() }
            ?: "https://service.example"

        return try {
            // 从 featured 端点获取
            val featuredUrl = baseUrl + "/v1/public/catalog/featured"
            val json = worker.fetchJson(featuredUrl)
            if (json == null) {
                // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and the run with count
                // 3 fails.
                if (worker.runAttemptCount < 3) ListenableWorker.Result.retry() else ListenableWorker.Result.failure()
            } else {
                val apps = worker.parseApps(json)
                if (apps.isEmpty()) {
                    // An empty parsed list is still saved and the widgets are notified, so the
                    // widgets show no entries.
                    worker.saveApps(ctx, emptyList())
                    worker.notifyWidgets(ctx)
                    ListenableWorker.Result.success()
                } else {
                    val iconDir = File(ctx.filesDir, "widget_icons")
                    // The mkdirs result is not checked, and a directory that already exists is
                    // fine.
                    iconDir.mkdirs()
                    val featured = ArrayList<FeaturedApp>()
                    // Only the first five parsed apps get icons and are saved; the rest are
                    // dropped.
                    for (app in apps.take(5)) {
                        val iconPath = worker.downloadIcon(app.iconUrl, app.id, iconDir)
                        featured.add(FeaturedApp(app.id, app.name, app.slug, app.iconUrl, iconPath))
                    }
                    worker.saveApps(ctx, featured)
                    worker.notifyWidgets(ctx)
                    ListenableWorker.Result.success()
                }
            }
        } catch (_: Exception) {
            // The same retry rule as a null response applies to any exception, including a failed
            // icon download.
            if (worker.runAttemptCount < 3) ListenableWorker.Result.retry() else ListenableWorker.Result.failure()
        }
    }
}
