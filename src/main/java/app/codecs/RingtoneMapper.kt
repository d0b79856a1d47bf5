/*
 * Builds the replies for ringtone requests. readMetadata queries the media row behind a ringtone
 * URI for its display name, MIME type and duration. toMap wraps the URI string, and when metadata
 * is wanted it adds the title and that metadata map.
 */
package app.codecs

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import cursor.ContactCursorHelper

/** Ringtone replies: the URI, and with metadata its title and the media row's details. */
object RingtoneMapper {
    /**
     * Returns null when the query gives no cursor or the cursor has no row; only the first row is
     * read, and use closes the cursor either way.
     */
    fun readMetadata(context: Context, uri: Uri): Map<String, Any?>? =
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION),
            null,
            null,
            null,
        )?.use { c ->
            if (!c.moveToFirst()) return null
            mapOf(
                "displayName" to ContactCursorHelper.getStringOrNull(c, MediaStore.Audio.Media.DISPLAY_NAME),
                "mimeType" to ContactCursorHelper.getStringOrNull(c, MediaStore.Audio.Media.MIME_TYPE),
                "duration" to ContactCursorHelper.getLongOrNull(c, MediaStore.Audio.Media.DURATION),
            )
        }

    fun toMap(context: Context, uri: Uri, title: String?, metadata: Map<String, Any?>?, withMetadata: Boolean): Any? =
        if (withMetadata) mapOf("uri" to uri.toString(), "title" to title, "metadata" to metadata) else mapOf("uri" to uri.toString())
}
