package source

import android.database.Cursor
import barcode.BarcodeDetector
import builders.LogEventBuilder
import camera.ImageProxy
import com.google.android.gms.tasks.OnCanceledListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import logmetrics.DropReason
import logmetrics.Dropped
import logmetrics.SourceMetrics
import logmetrics.TimeWindow
import persistence.EventStore

/**
 * Kind 4 (a, b, c = released flag, bitmap, frame): a frame's scan was cancelled, the frame is released.
 * Kind 8 (a, b, c = event store, source index, metrics builder): reads log_event_dropped rows into the
 * builder's per-source metrics and the window since the last upload, and builds the snapshot.
 */
class BoundAction(private val a: Any?, private val b: Any?, private val c: Any?, kind: Int) :
    OnCanceledListener, (Cursor) -> Any? {
    override fun onCanceled() {
        @Suppress("UNCHECKED_CAST")
        BarcodeDetector.releaseFrame(a as AtomicBoolean, b as Ref.ObjectRef<Any?>, c as ImageProxy)
    }

    override fun invoke(cursor: Cursor): Any? {
        val store = a as EventStore
        @Suppress("UNCHECKED_CAST")
        val index = b as HashMap<String, Int>
        val builder = c as LogEventBuilder
        while (cursor.moveToNext()) {
            val source = cursor.getString(0)
            val i = index.getOrPut(source) {
                builder.sourceMetrics.add(SourceMetrics(source, ArrayList()))
                builder.sourceMetrics.size - 1
            }
            builder.sourceMetrics[i].drops.add(Dropped(DropReason.of(cursor.getInt(1)), cursor.getLong(2)))
        }
        val lastUpload = EventStore.tryWithCursor(
            store.getDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", emptyArray<String>())
        ) { if (it.moveToNext()) it.getLong(0) else 0L } as Long
        builder.window = TimeWindow(lastUpload, store.clock.getTime())
        return builder.build()
    }
}
