package com.morna.hubmy.widget

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.WidgetRemoteViewsFactory

/** Gives a widget's list its rows: the factory of the kind the widget asks for. */
class WidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        WidgetRemoteViewsFactory(applicationContext, intent.getIntExtra(EXTRA_KIND, 0))

    companion object {
        const val EXTRA_KIND = "kind"
    }
}
