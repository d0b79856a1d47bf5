// Stand-in for Android's contacts provider and its neighbours, other programs on a device: a plain
// provider over SQLite for the authorities the contacts plugin uses, registered once per authority
// (com.android.contacts: raw_contacts, data, contacts, groups, profile, the default account and
// display photos; com.android.blockednumber; icc (adn); media (the audio rows RingtoneManager lists)).
// One contact per raw contact; applyBatch with back references is ContentProvider's own.
package contactsprovider

import android.accounts.Account
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.telephony.PhoneNumberUtils
import java.io.File
import java.io.FileNotFoundException

open class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    /** Display photo files by photo data row id. */
    private val photos = HashMap<Long, File>()

    override fun onCreate(): Boolean {
        // The database lives only in memory, so every contact, group, blocked number and setting
        // is lost with the process, unlike the device's contacts provider, which keeps them on
        // disk.
        db = SQLiteDatabase.create(null)
        val data = (1..14).joinToString("") { ", data$it TEXT" }
        listOf(
            "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT, is_profile INTEGER DEFAULT 0)",
            "CREATE TABLE contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER, lookup TEXT, photo_thumb_uri TEXT, is_profile INTEGER DEFAULT 0)",
            "CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0$data, data15 BLOB)",
            "CREATE VIEW data_view AS SELECT data.*, contact_id, account_type, account_name FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id",
            "CREATE TABLE groups_t(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT, account_name TEXT, group_visible INTEGER DEFAULT 0, auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE settings(account_type TEXT, account_name TEXT)",
            "CREATE TABLE blocked(_id INTEGER PRIMARY KEY AUTOINCREMENT, original_number TEXT, e164_number TEXT)",
            "CREATE TABLE adn(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)",
            "CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, title TEXT, title_key TEXT, _display_name TEXT, mime_type TEXT, duration INTEGER, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, is_drm INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0)",
        ).forEach(db::execSQL)
        return true
    }

    /** The table of a URI, the condition its path adds and that condition's arguments. */
    private class Target(val table: String, val where: String? = null, val args: List<String> = emptyList(), val profile: Boolean = false)

    private fun target(uri: Uri): Target {
        val s = uri.pathSegments
        val id = s.getOrNull(1)?.takeIf { it.all(Char::isDigit) }
        fun byId(table: String, extra: String? = null) =
            if (id != null) Target(table, listOfNotNull("_id = ?", extra).joinToString(" AND "), listOf(id))
            else Target(table, extra)
        return when (s.firstOrNull()) {
            "raw_contacts" -> byId("raw_contacts")
            "data" -> byId("data_view")
            "contacts" -> byId("contacts", "is_profile = 0")
            "profile" -> if (s.getOrNull(1) == "raw_contacts") Target("raw_contacts", "is_profile = 1", profile = true)
            else Target("contacts", "is_profile = 1")
            "groups" -> byId("groups_t")
            "blocked" -> byId("blocked")
            "adn" -> byId("adn")
            "internal", "external" -> Target("audio", listOfNotNull("volume = ?", s.getOrNull(3)?.let { "_id = ?" }).joinToString(" AND "),
                listOfNotNull(s[0], s.getOrNull(3)))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(t: Target, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val parts = listOfNotNull(selection?.let { "($it)" }, t.where)
        return parts.joinToString(" AND ").ifEmpty { null } to ((args?.toList() ?: emptyList()) + t.args).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor? {
        readPhotos()
        val t = target(uri)
        val (sel, selArgs) = where(t, selection, args)
        return db.query(t.table, projection?.map { it }?.toTypedArray(), sel, selArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri)
        val v = ContentValues(values ?: ContentValues())
        when (t.table) {
            "raw_contacts" -> {
                val contactId = db.insertOrThrow("contacts", null, ContentValues().apply { put("is_profile", if (t.profile) 1 else 0) })
                v.put("contact_id", contactId)
                v.put("is_profile", if (t.profile) 1 else 0)
                val rawId = db.insertOrThrow("raw_contacts", null, v)
                db.execSQL("UPDATE contacts SET lookup = ? WHERE _id = ?", arrayOf("0r$rawId", contactId))
                touch(listOf(contactId))
                return ContentUris.withAppendedId(uri, rawId)
            }
            "data_view" -> {
                val id = db.insertOrThrow("data", null, v)
                touch(contactsOf("_id = ?", arrayOf(id.toString())))
                return ContentUris.withAppendedId(uri, id)
            }
            "audio" -> v.put("volume", uri.pathSegments[0])
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(t.table, null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val t = target(uri)
        val (sel, selArgs) = where(t, selection, args)
        if (t.table == "data_view") {
            val touched = contactsOf(sel, selArgs)
            return db.update("data", values, "_id IN (SELECT _id FROM data_view${sel?.let { " WHERE $it" } ?: ""})", selArgs)
                .also { touch(touched) }
        }
        return db.update(t.table, values, sel, selArgs).also {
            if (t.table == "contacts") touch(ids("SELECT _id FROM contacts${sel?.let { " WHERE $it" } ?: ""}", selArgs))
        }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val t = target(uri)
        val (sel, selArgs) = where(t, selection, args)
        val w = sel?.let { " WHERE $it" } ?: ""
        return when (t.table) {
            "data_view" -> {
                val touched = contactsOf(sel, selArgs)
                db.delete("data", "_id IN (SELECT _id FROM data_view$w)", selArgs).also { touch(touched) }
            }
            "contacts" -> ids("SELECT _id FROM contacts$w", selArgs).also { contactIds ->
                deleteRaw(ids("SELECT _id FROM raw_contacts WHERE contact_id IN (${contactIds.joinToString(",")})", emptyArray()))
            }.size
            "raw_contacts" -> deleteRaw(ids("SELECT _id FROM raw_contacts$w", selArgs))
            else -> db.delete(t.table, sel, selArgs)
        }
    }

    /**
     * Raw contacts and their data rows are removed at once, whatever their account, while the real
     * provider only marks a synced account's raw contacts deleted until its sync adapter removes
     * them.
     */
    private fun deleteRaw(rawIds: List<Long>): Int {
        for (id in rawIds) {
            db.delete("data", "raw_contact_id = ?", arrayOf(id.toString()))
            db.delete("raw_contacts", "_id = ?", arrayOf(id.toString()))
        }
        deleteOrphans()
        return rawIds.size
    }

    private fun deleteOrphans() = db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)")

    private fun ids(sql: String, args: Array<String>): List<Long> =
        db.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    private fun contactsOf(sel: String?, args: Array<String>) =
        ids("SELECT DISTINCT contact_id FROM data_view${sel?.let { " WHERE $it" } ?: ""}", args)

    /** Recomputes the contacts' display names, photo URIs and update times from their data rows. */
    private fun touch(contactIds: List<Long>) {
        for (id in contactIds) {
            fun first(mimetype: String, columns: String) = db.rawQuery(
                "SELECT $columns FROM data_view WHERE contact_id = ? AND mimetype = ? ORDER BY _id LIMIT 1",
                arrayOf(id.toString(), "vnd.android.cursor.item/$mimetype"),
            ).use { c -> if (c.moveToFirst()) (0 until c.columnCount).mapNotNull { c.getString(it) }.joinToString(" ").ifEmpty { null } else null }
            // A structured name is joined from prefix, given, middle, family and suffix with
            // single spaces, and its data1 display name is never read, whereas the real provider
            // formats names itself and keeps a display name it is given.
            val name = first("name", "data4, data2, data5, data3, data6") ?: first("nickname", "data1")
                ?: first("organization", "data1") ?: first("phone_v2", "data1") ?: first("email_v2", "data1")
            val photo = ids("SELECT _id FROM data_view WHERE contact_id = ? AND mimetype = 'vnd.android.cursor.item/photo'", arrayOf(id.toString()))
            db.execSQL(
                "UPDATE contacts SET display_name = ?, photo_thumb_uri = ?, contact_last_updated_timestamp = ? WHERE _id = ?",
                arrayOf(name, if (photo.isEmpty()) null else "content://com.android.contacts/contacts/$id/photo", System.currentTimeMillis(), id),
            )
        }
    }

    /** Copies each written display photo into its row's thumbnail column (data15). */
    private fun readPhotos() {
        // Written bytes land in data15 unscaled, and only when a later query or openFile runs,
        // while the real provider scales a written display photo into a thumbnail as the write
        // completes.
        photos.entries.removeIf { (dataId, file) ->
            val gone = ids("SELECT _id FROM data WHERE _id = ?", arrayOf(dataId.toString())).isEmpty()
            if (!gone) db.update("data", ContentValues().apply { put("data15", file.readBytes()) }, "_id = ?", arrayOf(dataId.toString()))
            gone
        }
    }

    /** raw_contacts/ID/display_photo (write), contacts/ID/display_photo and contacts/ID/photo (read). */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        readPhotos()
        val s = uri.pathSegments
        val id = s.getOrNull(1) ?: throw FileNotFoundException(uri.toString())
        val file: File
        if (s[0] == "raw_contacts" && s.getOrNull(2) == "display_photo") {
            val existing = ids("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = 'vnd.android.cursor.item/photo'", arrayOf(id))
            val dataId = existing.firstOrNull() ?: insert(Uri.parse("content://com.android.contacts/data"), ContentValues().apply {
                put("raw_contact_id", id)
                put("mimetype", "vnd.android.cursor.item/photo")
            }).let { ContentUris.parseId(it) }
            file = File(context!!.cacheDir, "contact-photo-$dataId").also { photos[dataId] = it }
        } else if (s[0] == "contacts" && (s.getOrNull(2) == "display_photo" || s.getOrNull(2) == "photo")) {
            val dataId = ids("SELECT _id FROM data_view WHERE contact_id = ? AND mimetype = 'vnd.android.cursor.item/photo' ORDER BY _id", arrayOf(id))
                .firstOrNull() ?: throw FileNotFoundException(uri.toString())
            file = photos[dataId] ?: File.createTempFile("thumb", null, context!!.cacheDir).apply {
                writeBytes(db.rawQuery("SELECT data15 FROM data WHERE _id = ?", arrayOf(dataId.toString())).use { c ->
                    c.moveToFirst()
                    c.getBlob(0) ?: ByteArray(0)
                })
            }
        } else {
            throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        db.beginTransaction()
        try {
            return super.applyBatch(operations).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** The default account (query/set) and the blocked-number calls. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "queryDefaultAccount" -> Bundle().apply {
            db.rawQuery("SELECT account_type, account_name FROM settings", null).use { c ->
                if (c.moveToFirst()) putParcelable("key_default_account", Account(c.getString(1), c.getString(0)))
            }
        }
        "setDefaultAccount" -> {
            db.delete("settings", null, null)
            val name = extras?.getString("account_name")
            if (name != null) db.insert("settings", null, ContentValues().apply {
                put("account_name", name)
                put("account_type", extras.getString("account_type"))
            })
            null
        }
        "is_blocked" -> Bundle().apply {
            putBoolean("blocked", db.rawQuery("SELECT original_number, e164_number FROM blocked", null).use { c ->
                var found = false
                while (c.moveToNext()) found = found || (0..1).any { c.getString(it)?.let { n -> PhoneNumberUtils.compare(n, arg) } == true }
                found
            })
        }
        "can_current_user_block_numbers" -> Bundle().apply { putBoolean("can_block", true) }
        else -> null
    }

    /**
     * Every URI gives a null type here, while the real contacts provider answers with the MIME
     * type of the directory or item a URI names.
     */
    override fun getType(uri: Uri): String? = null
}
