/*
 * Turns an email entry into a delete operation: requireDataId reads the id from its metadata,
 * tagged "email", and deleteOperation builds the result.
 */
package app.contacts2

import android.content.ContentProviderOperation
import app.codecs.deleteOperation
import app.codecs.requireDataId
import contacts.EmailEntry

class EmailDeleteMapper : Function1<EmailEntry, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = EmailDeleteMapper()
  }

  override fun invoke(emailEntry: EmailEntry): ContentProviderOperation {
    val dataId = requireDataId(emailEntry.metadata, "email")
    return deleteOperation(dataId)
  }
}
