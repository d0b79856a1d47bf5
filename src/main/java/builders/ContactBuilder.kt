/*
 * Gathers one contact's fields as mutable state. Callers set the Contacts-row fields directly,
 * then feed each matching Data row through addData, which sorts rows by mimetype into lists. build
 * turns the collected state into a Contact, reads the full-size photo when a thumbnail is set, and
 * adds identifiers only when asked for.
 */
package builders

import accounts.AccountInfo
import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import app.contacts2.ContactQueries
import contacts.ContactRow
import contacts.ContactValue
import contacts.EmailEntry
import contacts.EventEntry
import contacts.NameEntry
import contacts.NoteRow
import contacts.OrganizationRow
import contacts.PhoneNumber
import contacts.PostalAddress
import contacts.RelationRow
import contacts.RowValue
import contacttypes.AddressTypeHolder
import contacttypes.EmailTypeHolder
import contacttypes.EventTypeHolder
import contacttypes.PhoneTypeHolder
import contacttypes.RelationTypeHolder
import contacttypes.SocialTypeHolder
import contacttypes.WebsiteTypeHolder
import groups.GroupRecord
import models.Contact
import models.ContactIdentifiers
import models.ContactMetadata
import models.ContactPhoto
import plugin.long
import plugin.string

/** Collects one contact from the Contacts row and its data rows, then freezes it into a [Contact]. */
class ContactBuilder(val id: String) {
    var displayName: String? = null
    var isFavorite: Boolean? = null
    var ringtone: String? = null
    var sendToVoicemail: Boolean? = null
    var timestamp: Long? = null
    var lookupKey: String? = null
    var photoThumbnail: ByteArray? = null
    /**
     * The accounts of the contact's raw contacts, passed straight through as the built contact's
     * accounts.
     */
    var rawContacts: List<AccountInfo> = emptyList()
    var groups: List<GroupRecord> = emptyList()
    /**
     * Output only when the properties contain "identifiers".
     */
    var rawContactIds: List<String> = emptyList()
    private var name: NameEntry? = null
    private var nickname: String? = null
    val phones = ArrayList<PhoneNumber>()
    val emails = ArrayList<EmailEntry>()
    val addresses = ArrayList<PostalAddress>()
    val organizations = ArrayList<OrganizationRow>()
    val websites = ArrayList<contacts.Contact>()
    /**
     * These are reassignable so the query layer can replace them with de-duplicated copies after
     * all rows are added.
     */
    var socialMedias: List<ContactRow> = ArrayList()
    var relations: List<RelationRow> = ArrayList()
    val events = ArrayList<EventEntry>()
    val notes = ArrayList<NoteRow>()

    /** Adds one data row (a Data cursor row of this contact) by its mimetype. */
    fun addData(c: Cursor) {
        // Local column readers: s reads a column as a string, and i reads a long narrowed to Int.
        fun s(column: String) = c.string(column)
        fun i(column: String) = c.long(column)?.toInt()
        val meta = ContactValue(s("_id"))
        // Rows of other mimetypes match no branch and are ignored; for name and nickname, only the
        // first row in cursor order is kept.
        when (s("mimetype")) {
            "vnd.android.cursor.item/name" -> if (name == null) {
                // The nickname slot stays null here; build copies the nickname in.
                name = NameEntry(s("data2"), s("data5"), s("data3"), s("data4"), s("data6"), s("data7"), s("data8"), s("data9"),
                    null, meta)
            }
            "vnd.android.cursor.item/nickname" -> if (nickname == null) nickname = s("data1")
            "vnd.android.cursor.item/phone_v2" -> phones.add(PhoneNumber(s("data1") ?: "",
                PhoneTypeHolder.labelOf(i("data2"), s("data3")), s("data4"), i("is_primary") == 1, meta))
            "vnd.android.cursor.item/email_v2" -> emails.add(EmailEntry(s("data1"), i("is_primary") == 1,
                EmailTypeHolder.labelOf(i("data2"), s("data3")), meta))
            "vnd.android.cursor.item/postal-address_v2" -> addresses.add(PostalAddress(s("data1"),
                AddressTypeHolder.labelOf(i("data2"), s("data3")), s("data4"), s("data7"), s("data8"), s("data9"), s("data10"),
                s("data5"), s("data6"), meta))
            "vnd.android.cursor.item/organization" -> organizations.add(OrganizationRow(s("data1"), s("data4"), s("data5"),
                s("data6"), s("data7"), s("data8"), s("data9"), meta))
            "vnd.android.cursor.item/website" -> websites.add(contacts.Contact(s("data1"),
                WebsiteTypeHolder.labelOf(i("data2"), s("data3")), meta))
            "vnd.android.cursor.item/im" -> socialMedias += ContactRow(RowValue(s("data1"),
                SocialTypeHolder.labelOf(i("data5"), s("data6"))), meta)
            "vnd.android.cursor.item/contact_event" -> {
                // "1990-03-07", or "--03-07" without a year.
                val parts = (s("data1") ?: "").removePrefix("-").split("-")
                // For "1990-03-07" no prefix is removed and the split gives three parts, so year
                // is 1990. For "--03-07" one dash is removed, leaving "-03-07", which splits into
                // "", "03" and "07"; the first part is not a number, so year is null.
                val year = if (parts.size == 3) parts[0].toIntOrNull() else null
                // Month and day come from the last two parts, and an unparsable or missing part
                // becomes 0. For example, an empty data1 splits into one empty part, giving month
                // 0 and day 0.
                val (month, day) = parts.takeLast(2).map { it.toIntOrNull() ?: 0 }.let { (it.getOrNull(0) ?: 0) to (it.getOrNull(1) ?: 0) }
                events.add(EventEntry(year, month, day, EventTypeHolder.labelOf(i("data2"), s("data3")), meta))
            }
            "vnd.android.cursor.item/relation" -> relations += RelationRow(RowValue(s("data1"),
                RelationTypeHolder.labelOf(i("data2"), s("data3"))), meta)
            "vnd.android.cursor.item/note" -> notes.add(NoteRow(s("data1"), meta))
            "vnd.android.cursor.item/photo" -> {
                // The photo row's blob becomes the thumbnail, replacing any set earlier; a missing
                // column or null value leaves it unchanged.
                val index = c.getColumnIndex("data15")
                if (index >= 0 && !c.isNull(index)) photoThumbnail = c.getBlob(index)
            }
        }
    }

    /**
     * The lists are copied with toList, so later changes to the builder's lists do not reach the
     * built Contact. The name is the name row with the nickname copied in, or a name holding only
     * the nickname, or null.
     */
    fun build(properties: Set<String>, resolver: ContentResolver): Contact {
        // The full-size photo is read only for a contact with a thumbnail.
        val photoData = if (photoThumbnail == null) null else ContactQueries.readBytes(resolver,
            Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id.toLong()), "display_photo"))
        // photo is null only when neither the thumbnail nor the display photo was read. A
        // thumbnail whose display photo file is missing gives a photo with null full data.
        return Contact(
            id = id,
            displayName = displayName,
            name = name?.copy(nickname = nickname) ?: nickname?.let { NameEntry(nickname = it) },
            phones = phones.toList(),
            emails = emails.toList(),
            addresses = addresses.toList(),
            organizations = organizations.toList(),
            websites = websites.toList(),
            socialMedias = socialMedias.toList(),
            events = events.toList(),
            relations = relations.toList(),
            notes = notes.toList(),
            isFavorite = isFavorite,
            ringtone = ringtone,
            sendToVoicemail = sendToVoicemail,
            timestamp = timestamp,
            photo = if (photoThumbnail == null && photoData == null) null else ContactPhoto(photoThumbnail, photoData),
            accounts = rawContacts,
            groups = groups,
            identifiers = if ("identifiers" in properties) ContactIdentifiers(lookupKey, rawContactIds) else null,
            metadata = ContactMetadata(properties),
        )
    }
}
