package contactlabels

/** A data row's type name and, for custom types, its label. */
data class DataTypeLabel(val type: String, val label: String? = null)

typealias AddressTypeHolder = contacttypes.AddressTypeHolder
typealias EmailTypeHolder = contacttypes.EmailTypeHolder
typealias EventTypeHolder = contacttypes.EventTypeHolder
