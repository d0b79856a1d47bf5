/*
 * Feeds a widget collection view from HomeWidgetPreferences. onDataSetChanged reads a count and
 * indexed keys for this instance's kind into items: HotAppItem for kind 0, WidgetAppItem
 * otherwise. getCount and getViewAt read that list, so onDataSetChanged must run before rows are
 * shown. Each row shows the name and an icon decoded from a file, with the launcher icon as
 * fallback. It also sets a fill-in click intent carrying the id, the slug and a target of detail
 * or runner.
 */
package app.widget

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.morna.hubmy.R
import java.io.File

/**
 * Remote Views Factory for Widget List Data
 * Provides data binding between widget storage and the widget's collection view
 * Supports both Hot Apps (kind 0) and My Apps (any other kind) widgets via 'kind'
 */
class WidgetRemoteViewsFactory(
    private val context: Context,
    private val kind: Int
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Holds only the item type that matches kind, because getViewAt casts each element by kind.
     */
    private val items = ArrayList<Any>()

    override fun onCreate() {
        if (kind == 0) {
            initialize()
        } else {
            cleanup()
        }
    }

    /**
     * With items cleared, getCount returns 0 until onDataSetChanged reloads them.
     */
    override fun onDestroy() { items.clear() }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        return if (kind == 0) {
            val item = items[position] as HotAppItem
            val row = RemoteViews(context.packageName, R.layout.hot_app_item)
            row.setTextViewText(R.id.hot_app_name, item.name)

            // A null, blank or missing path skips decoding; a decode exception or a null bitmap
            // falls back to the launcher icon.
            val iconPath = item.iconPath?.takeIf { it.isNotBlank() && File(it).exists() }
            val bmp = iconPath?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
            if (bmp != null) row.setImageViewBitmap(R.id.hot_app_icon, bmp) else row.setImageViewResource(R.id.hot_app_icon, R.mipmap.ic_launcher)

            // The fill-in intent is merged into the collection's click template; target is detail
            // here and runner for my-apps rows.
            val clickIntent = Intent().apply {
                putExtra("app_id", item.id)
                putExtra("app_slug", item.slug)
                putExtra("target", "detail")
            }
            row.setOnClickFillInIntent(R.id.hot_app_container, clickIntent)
            row
        } else {
            val item = items[position] as WidgetAppItem
            // The my-apps layout is used with the hot_app_name, hot_app_icon and hot_app_container
            // ids, so my_app_item must define them.
            val row = RemoteViews(context.packageName, R.layout.my_app_item)
            row.setTextViewText(R.id.hot_app_name, item.name)

            // Same icon fallback as the hot-apps rows.
            val iconPath = item.iconPath?.takeIf { it.isNotBlank() && File(it).exists() }
            val bmp = iconPath?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
            if (bmp != null) row.setImageViewBitmap(R.id.hot_app_icon, bmp) else row.setImageViewResource(R.id.hot_app_icon, R.mipmap.ic_launcher)

            val clickIntent = Intent().apply {
                putExtra("app_id", item.id)
                putExtra("app_slug", item.slug)
                putExtra("target", "runner")
            }
            row.setOnClickFillInIntent(R.id.hot_app_container, clickIntent)
            row
        }
    }

    /**
     * A null loading view means the default one; a single view type is enough because each
     * instance uses one layout.
     */
    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Each item id is its row position.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = true
    override fun onDataSetChanged() {
        val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        val countKey: String; val prefix: String
        // Example: for kind 0 with hot_apps_count 2, the loop reads hot_app_0_id, hot_app_0_name
        // and so on up to hot_app_1_iconPath.
        if (kind == 0) { countKey = "hot_apps_count"; prefix = "hot_app_" } else { countKey = "my_apps_count"; prefix = "my_app_" }
        // A stored negative count becomes 0, so no items are loaded.
        val count = sp.getInt(countKey, 0).coerceAtLeast(0)
        // Clearing first makes removed entries and a smaller count take effect.
        items.clear()
        for (i in 0 until count) {
            // An index without an id is skipped, so items can be fewer than count; a missing name
            // or slug becomes an empty string.
            val appId = sp.getString("${prefix}${i}_id", null) ?: continue
            val appName = sp.getString("${prefix}${i}_name", "") ?: ""
            val appSlug = sp.getString("${prefix}${i}_slug", "") ?: ""
            val iconPath = sp.getString("${prefix}${i}_iconPath", null)
            if (kind == 0) items.add(HotAppItem(appId, appName, appSlug, iconPath)) else items.add(WidgetAppItem(appId, appName, appSlug, iconPath))
        }
    }
    private fun initialize() { }
    private fun cleanup() { }
}
