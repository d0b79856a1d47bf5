// Stand-in for a data transport event store lambda: kind 18 loads the transport contexts that have
// pending events.
package analytics

import android.database.sqlite.SQLiteDatabase
import persistence.EventStore
import transport.DeliveryContext

class StoreQuery(kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase): Any? = EventStore.tryWithCursor(
        db.rawQuery(
            "SELECT DISTINCT t.backend_name, t.priority FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            emptyArray<String>()
        )
    ) { cursor ->
        val contexts = ArrayList<DeliveryContext>()
        while (cursor.moveToNext()) contexts.add(DeliveryContext(cursor.getString(0), cursor.getInt(1)))
        contexts
    }
}
