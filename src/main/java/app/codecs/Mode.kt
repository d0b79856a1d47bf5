package app.codecs

/**
 * How a registered field's integer is encoded.
 */
enum class Mode { DEFAULT }
