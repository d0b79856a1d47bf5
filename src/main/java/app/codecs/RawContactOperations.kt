/*
 * Builds ContentProviderOperation lists for the contacts provider. It inserts a new raw contact
 * with its data rows, updates the aggregate contact's options, and turns the differences between a
 * fetched Contact and an edited one into delete, update and insert operations. Data rows of a new
 * raw contact are given the batch index of its insert, so that insert must stay first in what
 * build returns. Small helpers write the TYPE, LABEL and IS_PRIMARY columns and build deletes by
 * data id; requireDataId throws for rows that have none.
 */
package app.codecs

import accounts.AccountInfo
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.provider.ContactsContract
import app.contacts2.AddressDeleteMapper
import app.contacts2.AddressUpdateMapper
import app.contacts2.ContactDeleteMapper
import app.contacts2.DispatchFunction
import app.contacts2.EmailDeleteMapper
import app.contacts2.EmailUpdateMapper
import app.contacts2.EventDeleteMapper
import app.contacts2.EventUpdateMapper
import app.contacts2.NoteDeleteMapper
import app.contacts2.NoteUpdateMapper
import app.contacts2.OrganizationDeleteMapper
import app.contacts2.OrganizationUpdateMapper
import app.contacts2.PhoneDeleteMapper
import app.contacts2.PhoneUpdateMapper
import app.contacts2.RawContactDeleteAction
import contacts.ContactValue
import contacts.NameEntry
import contacts.toInsertOperation
import models.Contact

/**
 * A TYPE constant paired with its LABEL text, which may be null.
 */
typealias TypeAndLabel = Pair<Int, String?>

/** Writes TYPE (data2) and LABEL (data3). */
fun ContentProviderOperation.Builder.withTypeAndLabel(typeAndLabel: TypeAndLabel): ContentProviderOperation.Builder =
    withValue("data2", typeAndLabel.first).withValue("data3", typeAndLabel.second)

/**
 * Non-extension form of withTypeAndLabel, with the same result; withIsPrimary below does the same
 * for withPrimary.
 */
fun withTypeLabel(builder: ContentProviderOperation.Builder, typeAndLabel: TypeAndLabel) = builder.withTypeAndLabel(typeAndLabel)

/** Writes IS_PRIMARY when it is given. */
fun ContentProviderOperation.Builder.withPrimary(isPrimary: Boolean?): ContentProviderOperation.Builder =
    if (isPrimary == null) this else withValue("is_primary", if (isPrimary) 1 else 0)

fun withIsPrimary(builder: ContentProviderOperation.Builder, isPrimary: Boolean?) = builder.withPrimary(isPrimary)

/**
 * False for null, for "" and for whitespace such as "  ".
 */
fun String?.hasText(): Boolean = !isNullOrBlank()

/**
 * Unlike hasText, this is true for whitespace-only text such as "  ".
 */
fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/** The row's data id; a row without one cannot be deleted or updated. */
fun requireDataId(metadata: ContactValue?, kind: String): Long =
    metadata?.dataId?.toLongOrNull() ?: throw IllegalStateException("Cannot delete $kind without dataId in metadata")

/**
 * Matches the Data row by its _id alone.
 */
fun deleteOperation(dataId: Long): ContentProviderOperation =
    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("_id = ?", arrayOf(dataId.toString())).build()

object ContactOperations {
    // Throws before anything is built when the metadata has no numeric dataId, e.g. when it is
    // null or "abc".
    fun newDeleteBuilder(metadata: ContactValue?, kind: String): ContentProviderOperation.Builder =
        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection("_id = ?", arrayOf(requireDataId(metadata, kind).toString()))

    fun build(builder: ContentProviderOperation.Builder): ContentProviderOperation = builder.build()
}

object RawContactOperations {
    /**
     * The raw contact insert (at [startIndex] of the batch) and its data rows, which refer back to
     * it. A contact after others in the batch ([batchSize] > 0) lets the provider yield before it.
     */
    fun build(
        contact: Contact,
        account: AccountInfo?,
        startIndex: Int,
        batchSize: Int,
        yieldHook: ((ContentProviderOperation.Builder) -> ContentProviderOperation.Builder)?,
    ): List<ContentProviderOperation> {
        val raw = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue("account_type", account?.type)
            .withValue("account_name", account?.name)
        // The raw contact operation comes first, so startIndex must be its position in the whole
        // batch for the data rows below to point to it.
        val ops = arrayListOf((if (yieldHook != null && batchSize > 0) yieldHook(raw) else raw).build())
        // The nickname is written as its own row, and only when NameEntry.nonEmpty gives a
        // non-null value for it.
        contact.name?.let { name ->
            ops.add(name.toInsertOperation(null, startIndex))
            if (NameEntry.nonEmpty(name.nickname) != null) ops.add(name.toNicknameOperation(null, startIndex))
        }
        // Each kind's rows are appended in list order after the name rows, all with the raw
        // contact's startIndex.
        contact.phones.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.emails.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.addresses.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.organizations.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.websites.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.socialMedias.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.events.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.relations.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        contact.notes.mapTo(ops) { it.toInsertOperation(null, startIndex) }
        return ops
    }

    /** Favorite, ringtone and voicemail options of the aggregate contact; null when none is set. */
    fun buildContactOptions(contactId: Long, contact: Contact): ContentProviderOperation? {
        // Returns null so callers add nothing when no option is set; an option set to false is
        // still written.
        if (contact.isFavorite == null && contact.ringtone == null && contact.sendToVoicemail == null) return null
        val builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId))
        // Booleans are stored as 1 or 0.
        contact.isFavorite?.let { builder.withValue("starred", if (it) 1 else 0) }
        contact.ringtone?.let { builder.withValue("custom_ringtone", it) }
        contact.sendToVoicemail?.let { builder.withValue("send_to_voicemail", if (it) 1 else 0) }
        return builder.build()
    }

    /**
     * The changes from [existing] to [updated] in the fetched [properties]: rows whose data id is
     * kept are updated when changed, rows no longer present are deleted, rows without a known data
     * id are inserted into [rawContactId]; the name is replaced.
     */
    fun buildUpdate(
        resolver: ContentResolver,
        existing: Contact,
        updated: Contact,
        properties: Set<String>,
        rawContactId: Long,
    ): List<ContentProviderOperation> {
        // Operations are ordered as the name replacement first, then each kind in the fixed order
        // of the diff calls below, then the options.
        val ops = ArrayList<ContentProviderOperation>()
        // The name is compared as a whole; when any part differs, RawContactDeleteAction writes
        // the replacement into ops.
        if ("name" in properties && existing.name != updated.name) RawContactDeleteAction(updated, ops, rawContactId).invoke()
        // Applies only to fetched properties. Old ids [1, 2] with new rows (id 2 changed, no id)
        // give: delete 1, update 2, insert the new row. A changed row is deleted and reinserted
        // when its kind has no update mapper.
        fun <T> diff(property: String, old: List<T>, new: List<T>, dataId: (T) -> String?, kind: Int,
                     update: ((T) -> ContentProviderOperation)?, delete: (T) -> Any?) {
            if (property !in properties) return
            // Old rows without a data id share the null key, but new rows without an id never look
            // them up, because they are always inserted.
            val oldById = old.associateBy { dataId(it) }
            val kept = new.mapNotNull { dataId(it) }.toSet()
            // This kind's deletes come before its inserts and updates.
            old.filter { dataId(it) !in kept }.forEach { ops.add(delete(it) as ContentProviderOperation) }
            for (row in new) {
                val before = oldById[dataId(row)]
                when {
                    // An id that no old row has is inserted as new rather than updated; kind
                    // selects which insert DispatchFunction builds.
                    dataId(row) == null || before == null -> ops.add(DispatchFunction(kind).invoke(row, rawContactId) as ContentProviderOperation)
                    // A row equal (by equals) to its fetched version produces no operation.
                    before == row -> {}
                    update != null -> ops.add(update(row))
                    else -> {
                        // The delete uses the new row, which carries the same data id as the old
                        // one.
                        ops.add(delete(row) as ContentProviderOperation)
                        ops.add(DispatchFunction(kind).invoke(row, rawContactId) as ContentProviderOperation)
                    }
                }
            }
        }
        diff("address", existing.addresses, updated.addresses, { it.metadata?.dataId }, 0, AddressUpdateMapper.INSTANCE, AddressDeleteMapper.INSTANCE)
        diff("organization", existing.organizations, updated.organizations, { it.metadata?.dataId }, 1,
            OrganizationUpdateMapper.INSTANCE, OrganizationDeleteMapper.INSTANCE)
        diff("email", existing.emails, updated.emails, { it.metadata?.dataId }, 2, EmailUpdateMapper.INSTANCE, EmailDeleteMapper.INSTANCE)
        diff("socialMedia", existing.socialMedias, updated.socialMedias, { it.metadata?.dataId }, 3, null) {
            deleteOperation(requireDataId(it.metadata, "socialMedia"))
        }
        diff("relation", existing.relations, updated.relations, { it.metadata?.dataId }, 4, null) {
            deleteOperation(requireDataId(it.metadata, "relation"))
        }
        diff("event", existing.events, updated.events, { it.metadata?.dataId }, 5, EventUpdateMapper.INSTANCE, EventDeleteMapper.INSTANCE)
        diff("note", existing.notes, updated.notes, { it.metadata?.dataId }, 6, NoteUpdateMapper.INSTANCE, NoteDeleteMapper.INSTANCE)
        // Websites keep their data id in rows, not in metadata.
        diff("website", existing.websites, updated.websites, { it.rows?.dataId }, 7, null) { ContactDeleteMapper.instance.invoke(it) }
        diff("phone", existing.phones, updated.phones, { it.metadata?.dataId }, 8, PhoneUpdateMapper.INSTANCE, PhoneDeleteMapper.INSTANCE)
        val optionsChanged = ("favorite" in properties && existing.isFavorite != updated.isFavorite) ||
            ("ringtone" in properties && existing.ringtone != updated.ringtone) ||
            ("sendToVoicemail" in properties && existing.sendToVoicemail != updated.sendToVoicemail)
        // existing.id must be a numeric string; buildContactOptions writes every option set on
        // updated, not only the ones that changed.
        if (optionsChanged) buildContactOptions(existing.id!!.toLong(), updated)?.let { ops.add(it) }
        return ops
    }
}
