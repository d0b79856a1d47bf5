package errors

/**
 * Base exception that can be built from a type and a message, a message, or a cause.
 */
abstract class ProcessingException : Exception {
    /**
     * Create from a type and an optional message; the type is not part of the message.
     */
    constructor(type: String, sequence: CharSequence?) : super(sequence?.toString())

    /**
     * A null message leaves message null, and no cause is attached.
     */
    constructor(message: String?) : super(message)

    /**
     * Create from message and throwable.
     */
    constructor(message: String?, cause: Throwable?) : super(message, cause)

    /**
     * Create from throwable.
     */
    constructor(cause: Throwable?) : super(cause)
}
