/*
 * Builds a ContentProviderOperation that updates one existing postal-address row in
 * ContactsContract.Data, picked by the data id held in the address metadata. Each address part is
 * written trimmed only when it passes isNotNullOrEmpty. Parts that fail that test are never set,
 * so their stored columns keep their current values. The label is converted through
 * AddressTypeHolder and applied by withTypeLabel.
 */
package app.contacts2

import android.content.ContentProviderOperation
import android.provider.ContactsContract
import app.codecs.isNotNullOrEmpty
import app.codecs.withTypeLabel
import contacts.PostalAddress
import contacttypes.AddressTypeHolder

class AddressUpdateMapper : Function1<PostalAddress, ContentProviderOperation> {

  companion object {
    @JvmField
    val INSTANCE = AddressUpdateMapper()
  }

  override fun invoke(postalAddress: PostalAddress): ContentProviderOperation {
    val formattedAddress = postalAddress.formatted
    val street = postalAddress.street
    val poBox = postalAddress.poBox
    val neighborhood = postalAddress.neighborhood
    val city = postalAddress.city
    val state = postalAddress.state
    val postalCode = postalAddress.postalCode
    val country = postalAddress.country
    val contactsType = AddressTypeHolder.toTypeAndLabel(postalAddress.label.type, postalAddress.label.label)

    // The id goes through Long and back, so "0042" becomes "42"; null metadata, a null id or text
    // such as "abc" throws IllegalStateException before any builder exists.
    val dataId = postalAddress.metadata?.dataId?.toLongOrNull()?.toString() ?: throw IllegalStateException("Cannot update address without dataId in metadata")
    // The selection matches Data._ID exactly, so at most the one row with that id is updated.
    val builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI).withSelection("${ContactsContract.Data._ID} = ?", arrayOf<String>(dataId))
    if (formattedAddress.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, formattedAddress?.trim())
    if (street.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street?.trim())
    if (poBox.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, poBox?.trim())
    if (neighborhood.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood?.trim())
    if (city.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city?.trim())
    // The state value is stored in the REGION column.
    if (state.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state?.trim())
    if (postalCode.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalCode?.trim())
    if (country.isNotNullOrEmpty()) builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country?.trim())
    withTypeLabel(builder, contactsType)
    return builder.build()
  }
}
