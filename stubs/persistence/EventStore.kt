// Stand-in for data transport's SQLiteEventStore over Android's SQLite (transport_contexts, events,
// log_event_dropped, global_log_event_state), with its clock and config.
package persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import logmetrics.DropReason

fun interface Clock {
    fun getTime(): Long
}

class EventStoreConfig(@JvmField val maxAgeMs: Long)

class EventStore(context: Context, @JvmField val clock: Clock, @JvmField val config: EventStoreConfig) :
    SQLiteOpenHelper(context, "com.google.android.datatransport.events", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL)")
        // The library's events table has more columns than these, and its schema adds
        // event_metadata and event_payloads tables.
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, " +
                "timestamp_ms INTEGER NOT NULL, payload BLOB)"
        )
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))"
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER PRIMARY KEY)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
    }

    /**
     * This schema stays at version 1 with no migration steps, while the library's store upgrades
     * through its own migrations.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The library's store retries while the database is locked and then throws; this opens the
     * database once with no retry.
     */
    fun getDatabase(): SQLiteDatabase = writableDatabase

    fun inTransaction(function: (SQLiteDatabase) -> Any?): Any? {
        val db = getDatabase()
        db.beginTransaction()
        try {
            return function(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    fun recordLogEventDropped(count: Int, reason: DropReason, transportName: String?) {
        inTransaction { db ->
            val args = arrayOf(transportName, reason.number.toString())
            val known = tryWithCursor(db.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", args)) {
                it.moveToNext()
            } as Boolean
            if (known) {
                db.execSQL(
                    "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
                    arrayOf(count, transportName, reason.number)
                )
            } else {
                db.insert("log_event_dropped", null, ContentValues().apply {
                    put("log_source", transportName)
                    put("reason", reason.number)
                    put("events_dropped_count", count)
                })
            }
        }
    }

    companion object {
        @JvmStatic
        fun tryWithCursor(cursor: Cursor, function: (Cursor) -> Any?): Any? = try {
            function(cursor)
        } finally {
            cursor.close()
        }
    }
}
