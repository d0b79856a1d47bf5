/*
 * Models contact data rows and turns each one into a ContactsContract Data insert for a
 * ContentProviderOperation batch. Every toInsertOperation goes through dataInsert, which sets the
 * MIME type and links the row to its raw contact. A typed row converts its DataTypeLabel through a
 * TypeHolder into the provider's type and label values before the row is built. toMap gives plain
 * maps keyed by field name.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Data
import app.codecs.hasText
import app.codecs.withPrimary
import app.codecs.withTypeAndLabel
import contactlabels.DataTypeLabel
import contacttypes.PhoneTypeHolder
import contacttypes.RelationTypeHolder
import contacttypes.SocialTypeHolder
import contacttypes.WebsiteTypeHolder

/** Per-row metadata: the provider's data row id. */
data class ContactValue(val dataId: String?) {
    fun toMap(): Map<String, Any?> = mapOf("dataId" to dataId)
}

/** A text value with its type label (social media user name and protocol, relation name and type). */
data class RowValue(val value: String?, val label: DataTypeLabel)

/** Insert of a data row for an absolute raw contact id, or a back reference to the batch's raw contact insert. */
internal fun dataInsert(mimeType: String, rawContactId: Long?, backReference: Int, yieldAllowed: Boolean) =
    ContentProviderOperation.newInsert(Data.CONTENT_URI).run {
        /**
         * A set rawContactId is used as is. When it is null, the result of the batch operation at
         * backReference supplies RAW_CONTACT_ID, and the default 0 means the batch's first
         * operation. Example: with a raw contact insert at position 0 and phones passed
         * rawContactId null, each phone joins that new raw contact, so the caller must put that
         * insert first.
         */
        rawContactId?.let { withValue(Data.RAW_CONTACT_ID, it) } ?: withValueBackReference(Data.RAW_CONTACT_ID, backReference)
    }.withYieldAllowed(yieldAllowed).withValue(Data.MIMETYPE, mimeType)

data class PhoneNumber(
    val number: String,
    val label: DataTypeLabel = DataTypeLabel("mobile"),
    val normalizedNumber: String? = null,
    val isPrimary: Boolean? = null,
    val metadata: ContactValue? = null,
) {
    // The label is split across two keys: its type name goes under label and its custom text
    // (DataTypeLabel.label) goes under customLabel.
    fun toMap(): Map<String, Any?> = mapOf("number" to number, "normalizedNumber" to normalizedNumber,
        "label" to label.type, "customLabel" to label.label, "isPrimary" to isPrimary, "metadata" to metadata?.toMap())

    // The label passes through PhoneTypeHolder. Example: type "work" becomes type 3 with no label,
    // while an unknown type "pager2" with no label becomes the custom type 0 with "pager2" as its
    // label.
    fun toInsertOperation(rawContactId: Long? = null, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation =
        dataInsert(Phone.CONTENT_ITEM_TYPE, rawContactId, backReference, yieldAllowed)
            .withValue(Phone.NUMBER, number).withValue(Phone.NORMALIZED_NUMBER, normalizedNumber)
            .withTypeAndLabel(PhoneTypeHolder.toTypeAndLabel(label.type, label.label)).withPrimary(isPrimary).build()
}

data class OrganizationRow(
    val company: String? = null,
    val title: String? = null,
    val department: String? = null,
    val jobDescription: String? = null,
    val symbol: String? = null,
    val phoneticName: String? = null,
    val officeLocation: String? = null,
    val metadata: ContactValue? = null,
) {
    companion object {
        fun hasText(value: String?): Boolean = value.hasText()
    }

    fun toInsertOperation(rawContactId: Long? = null, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation {
        val builder = dataInsert(Organization.CONTENT_ITEM_TYPE, rawContactId, backReference, yieldAllowed)
        // Only fields that pass hasText are written, and they are trimmed first. The others leave
        // their column unset, so an organization with none of them still inserts a row holding
        // just the MIME type and raw contact link.
        listOf(Organization.COMPANY to company, Organization.TITLE to title, Organization.DEPARTMENT to department,
            Organization.JOB_DESCRIPTION to jobDescription, Organization.SYMBOL to symbol,
            Organization.PHONETIC_NAME to phoneticName, Organization.OFFICE_LOCATION to officeLocation)
            .forEach { (column, value) -> if (hasText(value)) builder.withValue(column, value?.trim()) }
        return builder.build()
    }
}

data class NoteRow(val text: String?, val metadata: ContactValue? = null) {
    fun toInsertOperation(rawContactId: Long? = null, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation =
        dataInsert(Note.CONTENT_ITEM_TYPE, rawContactId, backReference, yieldAllowed).withValue(Note.NOTE, text).build()
}

/** Social media (instant messaging) row: user name and protocol. */
data class ContactRow(val value: RowValue?, val metadata: ContactValue? = null) {
    fun toInsertOperation(rawContactId: Long? = null, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation {
        // A missing value or label falls back to "custom". With SocialTypeHolder's offset of -1,
        // custom gives protocol -1 and the label becomes CUSTOM_PROTOCOL. Example: "skype" sits at
        // index 4, so it gives protocol 3 with a null custom protocol.
        val (protocol, custom) = SocialTypeHolder.toTypeAndLabel(value?.label?.type ?: "custom", value?.label?.label)
        return dataInsert(Im.CONTENT_ITEM_TYPE, rawContactId, backReference, yieldAllowed).withValue(Im.DATA, value?.value)
            .withValue(Im.PROTOCOL, protocol).withValue(Im.CUSTOM_PROTOCOL, custom).build()
    }
}

/** Relation row: the related person's name and the relation type. */
data class RelationRow(val value: RowValue?, val metadata: ContactValue? = null) {
    fun toInsertOperation(rawContactId: Long? = null, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation =
        dataInsert(Relation.CONTENT_ITEM_TYPE, rawContactId, backReference, yieldAllowed).withValue(Relation.NAME, value?.value)
            .withTypeAndLabel(RelationTypeHolder.toTypeAndLabel(value?.label?.type ?: "custom", value?.label?.label)).build()
}

typealias ContactEntry = RelationRow

/** Website row ([rows] is its metadata). */
data class Contact(val url: String?, val label: DataTypeLabel = DataTypeLabel("homepage"), val rows: ContactValue? = null) {
    fun toInsertOperation(rawContactId: Long? = null, backReference: Int = 0, yieldAllowed: Boolean = false): ContentProviderOperation =
        dataInsert(Website.CONTENT_ITEM_TYPE, rawContactId, backReference, yieldAllowed).withValue(Website.URL, url)
            .withTypeAndLabel(WebsiteTypeHolder.toTypeAndLabel(label.type, label.label)).build()

    /** The member ContactDeleteMapper's function reference names. */
    fun toDeleteOperation(): ContentProviderOperation =
        app.codecs.ContactOperations.build(app.codecs.ContactOperations.newDeleteBuilder(rows, "website"))
}
