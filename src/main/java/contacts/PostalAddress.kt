/*
 * Models a postal address, both as one formatted string and as separate parts, and builds the
 * insert for a StructuredPostal row in the contacts Data table. Each part is written only when
 * hasText accepts it, and it is trimmed first. The type and label pair comes from
 * AddressTypeHolder. Equality and hashing compare the raw fields but not metadata, while toString
 * prints metadata too.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import app.codecs.hasText
import app.codecs.withTypeAndLabel
import contactlabels.AddressTypeHolder
import contactlabels.DataTypeLabel
import java.util.Objects

/**
 * Postal address entry with component fields.
 */
data class PostalAddress(
    val formatted: String?,
    val label: DataTypeLabel,
    val street: String?,
    val city: String?,
    val state: String?,
    val postalCode: String?,
    val country: String?,
    val poBox: String?,
    val neighborhood: String?,
    val metadata: ContactValue?,
) {
    // metadata is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PostalAddress) {
            return false
        }
        // Fields are compared untrimmed, so addresses that would write identical rows can still be
        // unequal.
        return formatted == other.formatted && label == other.label && street == other.street &&
            city == other.city && state == other.state && postalCode == other.postalCode &&
            country == other.country && poBox == other.poBox && neighborhood == other.neighborhood
    }

    /**
     * Hashes the same nine fields equals uses, so equal addresses always hash equally.
     */
    override fun hashCode(): Int =
        Objects.hash(formatted, label, street, city, state, postalCode, country, poBox, neighborhood)

    override fun toString(): String =
        "Address(formatted=" + formatted + ", label=" + label + ", street=" + street + ", city=" + city +
            ", state=" + state + ", postalCode=" + postalCode + ", country=" + country + ", poBox=" + poBox +
            ", neighborhood=" + neighborhood + ", metadata=" + metadata + ")"
}

fun PostalAddress.toInsertOperation(
    rawContactId: Long? = null,
    backReference: Int = 0,
    yieldAllowed: Boolean = false
): ContentProviderOperation {
    // Resolved before the builder is created, from the label's type and custom label.
    val typeLabelPair = AddressTypeHolder.pairOf(this.label.type, this.label.label)

    // Uses the given raw contact id when present. Otherwise it uses a back reference to the
    // operation at backReference in the same batch.
    val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).run {
        rawContactId?.let {
            withValue(ContactsContract.Data.RAW_CONTACT_ID, it)
        } ?: withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference)
    }

    // Yield is set only when requested, and builder calls change it in place.
    if (yieldAllowed) builder.withYieldAllowed(true)

    val operationBuilder = builder.withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
    // A part is written only after hasText accepts it, and the value is trimmed. The ?. is still
    // needed because the property is typed nullable. The other parts below follow the same
    // pattern, in a fixed column order.
    if (this.formatted.hasText()) {
        operationBuilder.withValue(StructuredPostal.FORMATTED_ADDRESS, this.formatted?.trim())
    }
    if (this.street.hasText()) {
        operationBuilder.withValue(StructuredPostal.STREET, this.street?.trim())
    }
    if (this.poBox.hasText()) {
        operationBuilder.withValue(StructuredPostal.POBOX, this.poBox?.trim())
    }
    if (this.neighborhood.hasText()) {
        operationBuilder.withValue(StructuredPostal.NEIGHBORHOOD, this.neighborhood?.trim())
    }
    if (this.city.hasText()) {
        operationBuilder.withValue(StructuredPostal.CITY, this.city?.trim())
    }
    if (this.state.hasText()) {
        // The state field is stored in the REGION column.
        operationBuilder.withValue(StructuredPostal.REGION, this.state?.trim())
    }
    if (this.postalCode.hasText()) {
        operationBuilder.withValue(StructuredPostal.POSTCODE, this.postalCode?.trim())
    }
    if (this.country.hasText()) {
        operationBuilder.withValue(StructuredPostal.COUNTRY, this.country?.trim())
    }
    // Type and label are added last, after every address part.
    operationBuilder.withTypeAndLabel(typeLabelPair)

    return operationBuilder.build()
}
