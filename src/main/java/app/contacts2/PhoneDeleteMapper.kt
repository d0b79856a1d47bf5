/*
 * Turns a phone number into a delete operation: requireDataId reads the id from its metadata,
 * tagged "phone", and deleteOperation builds the result.
 */
package app.contacts2

import android.content.ContentProviderOperation
import app.codecs.deleteOperation
import app.codecs.requireDataId
import contacts.PhoneNumber

class PhoneDeleteMapper : Function1<PhoneNumber, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = PhoneDeleteMapper()
  }

  override fun invoke(phoneNumber: PhoneNumber): ContentProviderOperation {
    val dataId = requireDataId(phoneNumber.metadata, "phone")
    return deleteOperation(dataId)
  }
}
