/*
 * Turns an organization row into a delete operation: requireDataId reads the id from its metadata,
 * tagged "organization", and deleteOperation builds the result.
 */
package app.contacts2

import android.content.ContentProviderOperation
import app.codecs.deleteOperation
import app.codecs.requireDataId
import contacts.OrganizationRow

class OrganizationDeleteMapper : Function1<OrganizationRow, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = OrganizationDeleteMapper()
  }

  override fun invoke(organizationRow: OrganizationRow): ContentProviderOperation {
    val dataId = requireDataId(organizationRow.metadata, "organization")
    return deleteOperation(dataId)
  }
}
