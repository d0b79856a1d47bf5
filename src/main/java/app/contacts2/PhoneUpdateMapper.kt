/*
 * Builds an update for one phone row in ContactsContract.Data, picked by the numeric data id from
 * metadata. It sets the number, the type and label converted by PhoneTypeHolder, and the primary
 * flag.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.codecs.withIsPrimary
import app.codecs.withTypeLabel
import contacts.PhoneNumber
import contacttypes.PhoneTypeHolder

class PhoneUpdateMapper : Function1<PhoneNumber, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = PhoneUpdateMapper()
  }

  override fun invoke(phoneNumber: PhoneNumber): ContentProviderOperation {
    val contactsType = PhoneTypeHolder.toTypeAndLabel(phoneNumber.label.type, phoneNumber.label.label)

    // A missing or non-numeric id throws IllegalStateException, while "007" is normalized to "7".
    val dataId = phoneNumber.metadata?.dataId?.toLongOrNull()?.toString() ?: throw IllegalStateException("Cannot update phone without dataId in metadata")
    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf<String>(dataId))
    // The number is written as given, with no trimming or emptiness check.
    builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber.number)
    withTypeLabel(builder, contactsType)
    withIsPrimary(builder, phoneNumber.isPrimary)
    return builder.build()
  }
}
