/*
 * Models one email row of a contact and builds the ContentProviderOperation that inserts it into
 * the contacts Data table. Equality and hashing leave out metadata, so entries that differ only in
 * metadata compare equal and collapse in sets, while toString still prints it. The insert links
 * the row to a raw contact, then writes the mime type, address, type and label, and primary flag.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.codecs.withPrimary
import app.codecs.withTypeAndLabel
import contactlabels.DataTypeLabel
import contactlabels.EmailTypeHolder
import java.util.Objects

/**
 * Email address entry with type and label.
 */
data class EmailEntry(
    val address: String?,
    val isPrimary: Boolean?,
    /** May include a custom label. */
    val label: DataTypeLabel,
    val metadata: ContactValue?,
) {
    // metadata is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EmailEntry) {
            return false
        }
        // Nullable fields compare with ==, so two null addresses or two null primary flags count
        // as equal.
        return address == other.address && isPrimary == other.isPrimary && label == other.label
    }

    /**
     * Hashes exactly the fields equals compares, so equal entries always share a hash code.
     */
    override fun hashCode(): Int = Objects.hash(address, isPrimary, label)

    override fun toString(): String =
        "Email(address=" + address + ", isPrimary=" + isPrimary + ", label=" + label + ", metadata=" + metadata + ")"
}

fun EmailEntry.toInsertOperation(
    rawContactId: Long? = null,
    backReference: Int = 0,
    yieldAllowed: Boolean = false
): ContentProviderOperation {
    val typeLabelPair = EmailTypeHolder.pairOf(this.label.type, this.label.label)
    // Exactly one source for RAW_CONTACT_ID is set: the given id, or else a back reference to the
    // result of an earlier operation in the same batch. The default index 0 points to the batch's
    // first operation.
    val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).run {
        rawContactId?.let {
            withValue(ContactsContract.Data.RAW_CONTACT_ID, it)
        } ?: withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference)
    }

    // Builder methods change the builder in place, so the returned value can be ignored here.
    if (yieldAllowed) builder.withYieldAllowed(true)

    val operationBuilder = builder.withValue(
        ContactsContract.Data.MIMETYPE,
        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
    )
    // The address is written as given, with no trimming, and may be null.
    operationBuilder.withValue(ContactsContract.CommonDataKinds.Email.DATA, this.address)
    operationBuilder.withTypeAndLabel(typeLabelPair)
    operationBuilder.withPrimary(this.isPrimary)

    return operationBuilder.build()
}
