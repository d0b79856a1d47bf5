package errors

/**
 * Base exception built from a type and an optional message; the type is not part of the message.
 */
abstract class ValidationException(
    type: String,
    sequence: CharSequence?,
) : Exception(sequence?.toString()) {
    companion object {
        @JvmField
        val DEFAULT_CODE: Int = 0
    }
}
