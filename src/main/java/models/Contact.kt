/*
 * Holds the in-memory shape of a whole contact: identity fields, lists of data rows of each kind
 * from the contacts package, flags, photo bytes, accounts and groups. Every field has a default,
 * so a Contact can be built with only what was read. Map conversion goes through
 * ContactDecoder.encode, so the field-to-key naming lives there.
 */
package models

import accounts.AccountInfo
import app.codecs.ContactDecoder
import contacts.ContactRow
import contacts.EmailEntry
import contacts.EventEntry
import contacts.NameEntry
import contacts.NoteRow
import contacts.OrganizationRow
import contacts.PhoneNumber
import contacts.PostalAddress
import contacts.RelationRow
import groups.GroupRecord

/**
 * ContactPhoto is a plain class, so it compares by identity. Two Contacts holding equal photo
 * bytes in different ContactPhoto objects are therefore not equal.
 */
class ContactPhoto(val thumbnail: ByteArray?, val data: ByteArray?)

/** The properties the contact was fetched with; an update needs them. */
data class ContactMetadata(val properties: Set<String>)

/** The contact's lookup key and raw contact ids. */
data class ContactIdentifiers(val lookupKey: String?, val rawContactIds: List<String>)

/** A full contact; [toMap] and [ContactDecoder.decode] use the map format README describes. */
data class Contact(
    val id: String? = null,
    val displayName: String? = null,
    val name: NameEntry? = null,
    val phones: List<PhoneNumber> = emptyList(),
    val emails: List<EmailEntry> = emptyList(),
    val addresses: List<PostalAddress> = emptyList(),
    val organizations: List<OrganizationRow> = emptyList(),
    val websites: List<contacts.Contact> = emptyList(),
    val socialMedias: List<ContactRow> = emptyList(),
    val events: List<EventEntry> = emptyList(),
    val relations: List<RelationRow> = emptyList(),
    val notes: List<NoteRow> = emptyList(),
    val isFavorite: Boolean? = null,
    val ringtone: String? = null,
    val sendToVoicemail: Boolean? = null,
    val timestamp: Long? = null,
    val photo: ContactPhoto? = null,
    val accounts: List<AccountInfo> = emptyList(),
    val groups: List<GroupRecord> = emptyList(),
    val identifiers: ContactIdentifiers? = null,
    val metadata: ContactMetadata? = null,
) {
    fun toMap(): Map<String, Any?> = ContactDecoder.encode(this)
}
