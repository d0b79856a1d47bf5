package app.contacts2

/**
 * Pairs a SQL selection clause with its positional arguments, which may be null.
 */
data class QuerySelection(val selection: String, val selectionArgs: Array<String>?)
