/*
 * Runs EventStore with a clock read from `now` and an age limit of 600,000 ms, driving it through
 * PluginDispatcher roles 22 to 25. Rows go straight into the transport_contexts and events tables.
 * Scheduling, cleanup, drop recording, metrics and upload are then checked in that order, because
 * each step relies on the state the previous one left.
 */
package app.channels

import logmetrics.DropReason
import logmetrics.Dropped
import logmetrics.MetricsSnapshot
import logmetrics.SourceMetrics
import logmetrics.TimeWindow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.EventStore
import persistence.EventStoreConfig
import scheduling.EventRecord
import scheduling.MetricsUploader
import scheduling.WorkScheduler
import transport.DeliveryContext

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 1_000_000L
    /**
     * The clock lambda reads `now` on each call, so changing `now` moves the store's time.
     */
    private val store = EventStore(RuntimeEnvironment.getApplication(), { now }, EventStoreConfig(600_000))

    private fun metrics() = PluginDispatcher(store, 22).execute() as MetricsSnapshot

    @Test
    fun oldEventsBecomeDropsThatMetricsReportUntilUploaded() {
        val db = store.getDatabase()
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'cct', 0), (2, 'fll', 1), (3, 'idle', 0)")
        db.execSQL(
            "INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES " +
                "(1, 't1', 100000), (1, 't1', 300000), (2, 't2', 400000), (2, 't2', 900000)"
        )
        val scheduler = WorkScheduler()
        // Role 25 schedules each context that has events, each with value 1. "idle" has no events
        // and is left out.
        PluginDispatcher(EventRecord(store, scheduler), 25).execute()
        assertEquals(mapOf(DeliveryContext("cct", 0) to 1, DeliveryContext("fll", 1) to 1), scheduler.scheduled)

        // The cutoff is 1,000,000 - 600,000: the two t1 events are older.
        assertEquals(2, PluginDispatcher(store, 23).execute())
        // The drops for t2 add up into one CACHE_FULL entry of 6.
        store.recordLogEventDropped(5, DropReason.CACHE_FULL, "t2")
        store.recordLogEventDropped(1, DropReason.CACHE_FULL, "t2")
        now = 1_500_000
        val expected = listOf(
            SourceMetrics("t1", mutableListOf(Dropped(DropReason.MESSAGE_TOO_OLD, 2))),
            SourceMetrics("t2", mutableListOf(Dropped(DropReason.CACHE_FULL, 6))),
        )
        // The snapshot spans 1,000,000 to the current 1,500,000, and the deleted t1 events appear
        // as MESSAGE_TOO_OLD with 2.
        assertEquals(MetricsSnapshot(TimeWindow(1_000_000, 1_500_000), expected, null, ""), metrics())

        // After the upload (role 24), the next snapshot starts at 1,500,000 and lists no drops.
        PluginDispatcher(MetricsUploader(store), 24).execute()
        now = 1_700_000
        assertEquals(MetricsSnapshot(TimeWindow(1_500_000, 1_700_000), emptyList(), null, ""), metrics())
    }
}
