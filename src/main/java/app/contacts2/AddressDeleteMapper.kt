/*
 * Turns a postal address into a delete operation: requireDataId reads the id from its metadata,
 * tagged "address", and deleteOperation builds the result.
 */
package app.contacts2

import android.content.ContentProviderOperation
import app.codecs.deleteOperation
import app.codecs.requireDataId
import contacts.PostalAddress

class AddressDeleteMapper : Function1<PostalAddress, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = AddressDeleteMapper()
  }

  override fun invoke(postalAddress: PostalAddress): ContentProviderOperation {
    val dataId = requireDataId(postalAddress.metadata, "address")
    return deleteOperation(dataId)
  }
}
