/*
 * Builds an update for one email row in ContactsContract.Data, picked by the numeric data id from
 * metadata. It sets the address, the type and label converted by EmailTypeHolder, and the primary
 * flag.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.codecs.withIsPrimary
import app.codecs.withTypeLabel
import contacts.EmailEntry
import contacttypes.EmailTypeHolder

class EmailUpdateMapper : Function1<EmailEntry, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = EmailUpdateMapper()
  }

  override fun invoke(emailEntry: EmailEntry): ContentProviderOperation {
    val contactsType = EmailTypeHolder.toTypeAndLabel(emailEntry.label.type, emailEntry.label.label)

    // A missing or non-numeric id throws IllegalStateException, while "007" is normalized to "7".
    val dataId = emailEntry.metadata?.dataId?.toLongOrNull()?.toString() ?: throw IllegalStateException("Cannot update email without dataId in metadata")
    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf<String>(dataId))
    // The address is written as given, with none of the trimming or emptiness check that the
    // address mapper applies.
    builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailEntry.address)
    withTypeLabel(builder, contactsType)
    withIsPrimary(builder, emailEntry.isPrimary)
    return builder.build()
  }
}
