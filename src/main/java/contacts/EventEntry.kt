/*
 * Models a contact event such as a birthday and builds an insert for an Event row in the contacts
 * Data table. The date is stored as text in START_DATE through formatDate, with the year left out
 * when it is unknown. Equality and hashing ignore metadata.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.codecs.withTypeAndLabel
import contactlabels.DataTypeLabel
import contactlabels.EventTypeHolder
import java.util.Locale
import java.util.Objects

/**
 * Date/event entry (e.g., birthday). The year may be omitted.
 */
data class EventEntry(
    val year: Int?,
    val month: Int,
    val day: Int,
    /** Type of event plus optional custom label. */
    val label: DataTypeLabel,
    val metadata: ContactValue?,
) {
    /**
     * Locale.ROOT keeps the digits ASCII whatever the device locale is. Year 1990, month 3, day 7
     * gives "1990-03-07". With a null year it gives "--03-07". Month and day are not
     * range-checked, so month 13 prints as "13". %04d only pads, so a year of more than four
     * digits prints in full.
     */
    fun formatDate(): String =
        year?.let { String.format(Locale.ROOT, "%04d-%02d-%02d", it, this.month, this.day) }
            ?: String.format(Locale.ROOT, "--%02d-%02d", this.month, this.day)

    // metadata is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EventEntry) {
            return false
        }
        // The year is compared as nullable, so an event without a year never equals the same day
        // with a year.
        return year == other.year && month == other.month && day == other.day && label == other.label
    }

    override fun hashCode(): Int = Objects.hash(year, month, day, label)

    override fun toString(): String =
        "Event(year=" + year + ", month=" + month + ", day=" + day + ", label=" + label +
            ", metadata=" + metadata + ")"
}

fun EventEntry.toInsertOperation(
    rawContactId: Long? = null,
    backReference: Int = 0,
    yieldAllowed: Boolean = false
): ContentProviderOperation {
    val typeLabelPair = EventTypeHolder.pairOf(this.label.type, this.label.label)
    // Uses the given raw contact id when present. Otherwise it uses a back reference to the
    // operation at backReference in the same batch.
    val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).run {
        rawContactId?.let {
            withValue(ContactsContract.Data.RAW_CONTACT_ID, it)
        } ?: withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference)
    }

    // Yield permission is set before the values and only when asked for.
    if (yieldAllowed) builder.withYieldAllowed(true)

    val operationBuilder = builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
    // Stores the formatted string, not separate numbers, so a yearless event is written in the
    // "--MM-DD" form.
    operationBuilder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, this.formatDate())
    operationBuilder.withTypeAndLabel(typeLabelPair)

    return operationBuilder.build()
}
