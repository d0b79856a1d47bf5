/*
 * Runs both home screen widgets end to end under Robolectric. A MockWebServer on a loopback port
 * stands in for the API, and setUp writes its base URL into the widget preferences.
 * TestWorkManager runs refresh work on the calling thread. rows plays both the widget host, which
 * binds WidgetListService and renders each row, and the system, which turns a row's click into the
 * MainActivity start the test checks. store seeds preference rows, and featuredList builds the
 * featured reply, which the dispatcher reads again on each request.
 */
package com.morna.hubmy.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.android.internal.widget.IRemoteViewsFactory
import io.flutter.plugin.common.MethodCall
import com.morna.hubmy.MainActivity
import com.morna.hubmy.R
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress


@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    private val server = MockWebServer()
    /**
     * The dispatcher reads this on every request, so a test swaps the featured reply by assigning
     * it; until then the featured endpoint answers 500.
     */
    private var featured: MockResponse = MockResponse.Builder().code(500).build()
    private lateinit var work: WorkManagerImpl

    /**
     * Encodes a blank square of size pixels as PNG; the 10 used throughout lets a stored or
     * downloaded icon (width 10) be told apart from the 48-wide icon rows get otherwise.
     */
    private fun png(size: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Before
    fun setUp() {
        work = TestWorkManager.install(app, false)
        server.dispatcher = object : Dispatcher() {
            // Every other path gets a 10-pixel PNG, which serves the icon URLs that featuredList
            // hands out.
            override fun dispatch(request: RecordedRequest) =
                if (request.url.encodedPath == "/v1/public/catalog/featured") featured
                else MockResponse.Builder().body(Buffer().write(png(10))).build()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // server.url("") ends in a slash, which trimEnd removes before the URL is stored for the
        // widget code.
        prefs.edit().putString("api_base_url", server.url("").toString().trimEnd('/')).commit()
    }

    @After
    fun tearDown() {
        server.close()
        TestWorkManager.uninstall(work)
    }

    /** The rows a new widget of [kind] shows: (name, icon width, extras of the MainActivity start its click makes). */
    private fun rows(kind: Int): List<Triple<String, Int, List<String?>>> {
        // Kind 0 picks the hot apps provider and layout; any other value picks my apps.
        val provider = if (kind == 0) HotAppsWidgetProvider::class.java else MyAppsWidgetProvider::class.java
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val widget = manager.createWidget(provider, if (kind == 0) R.layout.hot_apps_widget else R.layout.my_apps_widget)
        val list = manager.getViewFor(widget).findViewById<ListView>(R.id.widget_list)!!
        // The system's part of a click: it sends the list's template with the row's fill-in.
        val host = object : ContextWrapper(app) {
            // The assert checks that the click went through the template PendingIntent held in the
            // list's tag; sending it with the row's fill-in gives the start that shadowOf(app)
            // records.
            override fun startIntentSender(sender: IntentSender, fillIn: Intent?, mask: Int, values: Int, extra: Int, options: Bundle?) =
                (list.tag as PendingIntent).also { assertEquals(it.intentSender, sender) }.send(app, 0, fillIn)
        }
        // The host's part: it binds the list's service and asks it for rows.
        val intent = Intent(app, WidgetListService::class.java).putExtra(WidgetListService.EXTRA_KIND, kind)
        // Intent equality ignores extras, so this data, built from the intent with its kind extra,
        // makes the two kinds' intents differ.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        val factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(WidgetListService::class.java).onBind(intent))
        // The factory loads its rows here, before count is read, and is destroyed once every row
        // has been checked.
        factory.onDataSetChanged()
        return (0 until factory.count).map { i ->
            val row = factory.getViewAt(i).apply(host, list)
            // A one-row adapter, plus measure and layout, puts the row at child 0, which
            // performItemClick needs in order to fire the row's fill-in click.
            list.adapter = object : BaseAdapter() {
                override fun getCount() = 1
                override fun getItem(position: Int) = row
                override fun getItemId(position: Int) = 0L
                override fun getView(position: Int, convertView: View?, parent: ViewGroup) = row
            }
            list.measure(0, 0)
            list.layout(0, 0, 100, 100)
            list.performItemClick(list.getChildAt(0), 0, 0)
            val started = shadowOf(app).nextStartedActivity.also { lastStart = it }
            assertEquals(MainActivity.OPEN_APP_FROM_WIDGET, started.action)
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // The icon shows as its bitmap width: 10 for a readable stored or downloaded PNG, 48
            // otherwise in these tests.
            val icon = (row.findViewById<ImageView>(R.id.hot_app_icon)!!.drawable as BitmapDrawable).bitmap.width
            Triple(row.findViewById<TextView>(R.id.hot_app_name)!!.text.toString(), icon,
                listOf("app_id", "app_slug", "target").map { started.getStringExtra(it) })
        }.also { factory.onDestroy(intent) }
    }

    /**
     * The start made by the last row that rows clicked, so a test can replay it; null before any
     * click.
     */
    private var lastStart: Intent? = null

    /**
     * Writes count under "<prefix>s_count", and for each (index, icon path) pair writes an id,
     * name, slug and icon path. A null path removes that key, and indices may skip, e.g. count 5
     * with rows 0, 2, 3 and 4 leaves index 1 empty.
     */
    private fun store(prefix: String, count: Int, vararg apps: Pair<Int, String?>) {
        val edit = prefs.edit().putInt("${prefix}s_count", count)
        for ((i, icon) in apps) edit.putString("${prefix}_${i}_id", "id$i").putString("${prefix}_${i}_name", "App $i")
            .putString("${prefix}_${i}_slug", "slug$i").putString("${prefix}_${i}_iconPath", icon)
        edit.commit()
    }

    @Test
    fun hotAppsListShowsStoredRowsWithIconsOrLauncherIcon() {
        val icon = File(app.filesDir, "icon.png").apply { writeBytes(png(10)) }.path
        // Index 1 has no keys, so the expected list skips it; the empty, missing-file and null
        // icon paths all fall back to the 48-wide icon.
        store("hot_app", 5, 0 to icon, 2 to "", 3 to "${app.filesDir}/missing.png", 4 to null)
        assertEquals(listOf(
            Triple("App 0", 10, listOf("id0", "slug0", "detail")),
            Triple("App 2", 48, listOf("id2", "slug2", "detail")),
            Triple("App 3", 48, listOf("id3", "slug3", "detail")),
            Triple("App 4", 48, listOf("id4", "slug4", "detail"))), rows(0))
        store("hot_app", -1)
        assertEquals(0, rows(0).size)
    }

    @Test
    fun myAppsListShowsItsOwnRowsOpeningTheRunner() {
        store("hot_app", 1, 0 to null)
        store("my_app", 2, 1 to null)
        // Both prefixes hold rows, but kind 1 shows only my_app rows, and its click targets runner
        // instead of detail.
        assertEquals(listOf(Triple("App 1", 48, listOf("id1", "slug1", "runner"))), rows(1))
        // The click's start reaches the Dart side through MainActivity's widget-intent channel.
        val activity = Robolectric.buildActivity(MainActivity::class.java, lastStart).setup().get()
        var reply: Any? = null
        activity.flutterEngine!!.dartExecutor.dispatchFromDart("com.morna.hubmy/widget_intent",
            MethodCall("getInitialWidgetIntent", null)) { reply = it }
        assertEquals(listOf(mapOf("app_id" to "id1", "target" to "runner")), reply)
    }

    /**
     * Builds an {"apps":[...]} body of n entries, f0 to f(n-1), whose icon URLs point back at this
     * server; n = 0 gives {"apps":[]}.
     */
    private fun featuredList(n: Int) = MockResponse.Builder().body((0 until n).joinToString(",", "{\"apps\":[", "]}") {
        """{"id":"f$it","name":"Featured $it","slug":"s$it","iconUrl":"${server.url("/icons/$it.png")}"}"""
    }).build()

    @Test
    fun addingHotAppsWidgetRefreshesFeaturedApps() {
        featured = featuredList(7)
        // With no stored rows, 7 featured apps show as only 5 rows, each with a downloaded
        // 10-pixel icon.
        assertEquals((0 until 5).map { Triple("Featured $it", 10, listOf("f$it", "s$it", "detail")) }, rows(0))
        // Idling the main looper lets the refresh started by adding the widget finish before its
        // work is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hot_apps_refresh").get().single()
        // The unique refresh work stays enqueued with no attempt counted, and only the 5 icons
        // shown are saved.
        assertEquals(WorkInfo.State.ENQUEUED to 0, info.state to info.runAttemptCount)
        assertEquals((0 until 5).map { "f$it.png" }, File(app.filesDir, "widget_icons").list()!!.sorted())
    }

    @Test
    fun schedulingAgainKeepsTheRunWorksSchedule() {
        featured = featuredList(0)
        HotAppsRefreshWorker.schedule(app)
        shadowOf(Looper.getMainLooper()).idle()
        val dao = work.workDatabase.workSpecDao()
        val ran = dao.getWorkSpec(dao.getWorkSpecIdAndStatesForName(HotAppsRefreshWorker.WORK_NAME).single().id)!!
        // One period ran and made one request.
        assertEquals(1 to 1, ran.periodCount to server.requestCount)
        HotAppsRefreshWorker.schedule(app)
        shadowOf(Looper.getMainLooper()).idle()
        val updated = dao.getWorkSpec(ran.id)!!
        // Scheduling again raises generation by one but keeps lastEnqueueTime and periodCount and
        // makes no request, so the spec is replaced without rerunning or restarting its period.
        assertEquals(listOf(ran.lastEnqueueTime, 1L, ran.generation + 1L, 1L),
            listOf(updated.lastEnqueueTime, updated.periodCount.toLong(), updated.generation.toLong(), server.requestCount.toLong()))
    }

    /**
     * The direct executors run the one-off refresh during enqueue and idle, so its final state can
     * be read straight after.
     */
    private fun run(): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(HotAppsRefreshWorker::class.java).build()
        WorkManager.getInstance(app).enqueue(request)
        shadowOf(Looper.getMainLooper()).idle()
        return WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state
    }

    @Test
    fun emptyListClearsOldRowsAndFailuresRetryThreeTimes() {
        store("hot_app", 2, 0 to null, 1 to null)
        featured = featuredList(0)
        assertEquals(WorkInfo.State.SUCCEEDED, run())
        // An empty featured list removes every hot_app row key, leaving only the base URL and the
        // count.
        assertEquals(listOf("api_base_url", "hot_apps_count"), prefs.all.keys.sorted())
        assertEquals(0, rows(0).size)
        TestWorkManager.uninstall(work)
        // With passTime, each backoff delay passes at once, so all retries happen inside run().
        work = TestWorkManager.install(app, true)
        for (response in listOf(MockResponse.Builder().code(500).build(), MockResponse.Builder().body("not json").build())) {
            featured = response
            val before = server.requestCount
            assertEquals(WorkInfo.State.FAILED, run())
            // Both a 500 and an unparsable body end in failure after 4 requests: the first attempt
            // plus three retries.
            assertEquals(4, server.requestCount - before)
        }
    }
}
