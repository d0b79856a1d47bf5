package com.morna.hubmy.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.morna.hubmy.MainActivity
import com.morna.hubmy.R

/**
 * A home-screen widget listing apps of one kind (0 hot apps, 1 my apps) through [WidgetListService].
 * A row's click fill-in (app_id, app_slug, target) is merged into a template that opens MainActivity.
 */
open class AppsWidgetProvider(private val kind: Int, private val layout: Int) : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            val views = RemoteViews(context.packageName, layout)
            val service = Intent(context, WidgetListService::class.java).putExtra(WidgetListService.EXTRA_KIND, kind)
            service.data = Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.widget_list, service)
            val open = Intent(context, MainActivity::class.java).setAction(MainActivity.OPEN_APP_FROM_WIDGET)
            views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, kind, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))
            appWidgetManager.updateAppWidget(id, views)
        }
    }
}

/** Hot apps (kind 0): its first instance schedules the featured-apps refresh. */
class HotAppsWidgetProvider : AppsWidgetProvider(0, R.layout.hot_apps_widget) {
    override fun onEnabled(context: Context) = HotAppsRefreshWorker.schedule(context)
}

/** My apps (kind 1). */
class MyAppsWidgetProvider : AppsWidgetProvider(1, R.layout.my_apps_widget)
