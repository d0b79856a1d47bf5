/*
 * Reads nullable values from a Cursor by column name. It gives null both for a column the cursor
 * lacks (getColumnIndex below 0) and for an SQL NULL. getNumberOrNull is just another name for the
 * Long reader.
 */
package cursor

import android.database.Cursor

/** Null-safe column readers by column name; a missing column reads as null. */
object ContactCursorHelper {
    fun getStringOrNull(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getString(index)
    }

    fun getLongOrNull(cursor: Cursor, column: String): Long? {
        val index = cursor.getColumnIndex(column)
        return if (index < 0 || cursor.isNull(index)) null else cursor.getLong(index)
    }

    fun getNumberOrNull(cursor: Cursor, column: String): Long? = getLongOrNull(cursor, column)
}
