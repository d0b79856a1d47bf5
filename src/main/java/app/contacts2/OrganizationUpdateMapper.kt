/*
 * Builds an update for one organization row in ContactsContract.Data, picked by the numeric data
 * id in metadata. Each of the seven fields is written trimmed only when OrganizationRow.hasText
 * accepts it. Rejected fields are simply not set, so their stored columns keep their current
 * values.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import contacts.OrganizationRow

class OrganizationUpdateMapper : Function1<OrganizationRow, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = OrganizationUpdateMapper()
  }

  override fun invoke(organizationRow: OrganizationRow): ContentProviderOperation {
    val company = organizationRow.company
    val title = organizationRow.title
    val department = organizationRow.department
    val jobDescription = organizationRow.jobDescription
    val symbol = organizationRow.symbol
    val phoneticName = organizationRow.phoneticName
    val officeLocation = organizationRow.officeLocation

    // The id goes through toLongOrNull, so "0012" becomes "12", while null metadata or text such
    // as "x" throws IllegalStateException.
    val dataId = organizationRow.metadata?.dataId?.toLongOrNull()?.toString() ?: throw IllegalStateException("Cannot update organization without dataId in metadata")
    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf<String>(dataId))
    // The text test here is OrganizationRow.hasText rather than isNotNullOrEmpty. The trim still
    // runs after the test passes, so " Acme " is stored as "Acme".
    if (OrganizationRow.hasText(company)) builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company?.trim())
    if (OrganizationRow.hasText(title)) builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title?.trim())
    if (OrganizationRow.hasText(department)) builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, department?.trim())
    if (OrganizationRow.hasText(jobDescription)) builder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, jobDescription?.trim())
    if (OrganizationRow.hasText(symbol)) builder.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL, symbol?.trim())
    if (OrganizationRow.hasText(phoneticName)) builder.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, phoneticName?.trim())
    if (OrganizationRow.hasText(officeLocation)) builder.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation?.trim())
    return builder.build()
  }
}
