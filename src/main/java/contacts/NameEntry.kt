/*
 * Holds a contact's structured name and nickname and builds two separate insert operations: a
 * StructuredName row and a Nickname row. Name fields are trimmed, and any field that is null or
 * blank after trimming is left out of the row. The nickname row instead requires nickname to be
 * non-null. Both builders attach the row to a raw contact either by id or by back reference within
 * a batch. Equality and hashing cover every text field but not metadata.
 */
package contacts

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import java.util.Objects

/**
 * Contact name entry with phonetic and nickname fields.
 */
data class NameEntry(
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
    val phoneticFirst: String? = null,
    val phoneticMiddle: String? = null,
    val phoneticLast: String? = null,
    val nickname: String? = null,
    val metadata: ContactValue? = null
) {
    companion object {
        /**
         * Trims and then maps an empty result to null. "  Ann " becomes "Ann", while "   " and
         * null both become null.
         */
        private fun String?.trimToNull(): String? = this?.trim()
            ?.takeIf { it.isNotEmpty() }

        @JvmStatic
        fun nonEmpty(value: String?): String? = value.trimToNull()
    }

    /**
     * Build an insert operation for the structured name data row.
     *
     * @param rawContactId Absolute raw-contact id, if known.
     * @param backReference Back-reference index used when the raw contact is inserted in the same batch.
     * @param yieldAllowed Whether the operation may yield to other writers.
     */
    fun toInsertOperation(
        rawContactId: Long? = null,
        backReference: Int = 0,
        yieldAllowed: Boolean = false,
    ): ContentProviderOperation {
        // Exactly one of an absolute RAW_CONTACT_ID or a back reference to an earlier operation's
        // result is set. The default index 0 is the batch's first operation.
        val builder =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).run {
                rawContactId?.let { withValue(ContactsContract.Data.RAW_CONTACT_ID, it) }
                    ?: withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference)
            }
        // Yield is allowed only when requested, and the builder is changed in place.
        if (yieldAllowed) {
            builder.withYieldAllowed(true)
        }
        builder.withValue(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        )
        // Each column is added only for non-blank text. With firstName " Ann " and lastName "",
        // the row gets GIVEN_NAME "Ann" and no FAMILY_NAME. If every field is blank, the row
        // carries only the raw contact link and mime type.
        this.firstName.trimToNull()?.let {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, it)
        }
        this.middleName.trimToNull()?.let {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, it)
        }
        this.lastName.trimToNull()?.let {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, it)
        }
        this.prefix.trimToNull()?.let {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, it)
        }
        this.suffix.trimToNull()?.let {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, it)
        }
        this.phoneticFirst.trimToNull()?.let {
            builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                it,
            )
        }
        this.phoneticMiddle.trimToNull()?.let {
            builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                it,
            )
        }
        // The nickname is not part of this row. It goes into its own Nickname row through
        // toNicknameOperation.
        this.phoneticLast.trimToNull()?.let {
            builder.withValue(
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                it,
            )
        }
        // The row is built from the trimmed values, while the entry itself keeps the untrimmed
        // strings.
        return builder.build()
    }

    /**
     * Build an insert operation for the nickname row; the nickname must be set.
     */
    fun toNicknameOperation(
        rawContactId: Long? = null,
        backReference: Int = 0,
        yieldAllowed: Boolean = false,
    ): ContentProviderOperation {
        // Throws NullPointerException when nickname is null. Unlike the name fields, a nickname
        // made only of spaces is not skipped and is written as an empty string.
        val value = this.nickname!!.trim()
        val builder =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).run {
                // The same raw contact link rule as the name row applies, so both rows can point
                // at one raw contact inserted earlier in a batch.
                rawContactId?.let { withValue(ContactsContract.Data.RAW_CONTACT_ID, it) }
                    ?: withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference)
            }
        if (yieldAllowed) {
            builder.withYieldAllowed(true)
        }
        builder.withValue(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        )
        // The trimmed nickname goes into the single NAME column of the Nickname row.
        builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, value)
        return builder.build()
    }

    // metadata is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NameEntry) {
            return false
        }
        // The raw, untrimmed strings are compared, so " Ann" and "Ann" are unequal even though
        // both write the same GIVEN_NAME.
        return firstName == other.firstName && middleName == other.middleName && lastName == other.lastName &&
            prefix == other.prefix && suffix == other.suffix && phoneticFirst == other.phoneticFirst &&
            phoneticMiddle == other.phoneticMiddle && phoneticLast == other.phoneticLast &&
            nickname == other.nickname
    }

    /**
     * Hashes the same nine fields equals compares, keeping equal names in the same hash bucket.
     */
    override fun hashCode(): Int =
        Objects.hash(
            firstName, middleName, lastName, prefix, suffix,
            phoneticFirst, phoneticMiddle, phoneticLast, nickname,
        )

    override fun toString(): String =
        "Name(first=" + firstName + ", middle=" + middleName + ", last=" + lastName + ", prefix=" + prefix +
            ", suffix=" + suffix + ", phoneticFirst=" + phoneticFirst + ", phoneticMiddle=" + phoneticMiddle +
            ", phoneticLast=" + phoneticLast + ", nickname=" + nickname + ", metadata=" + metadata + ")"
}
