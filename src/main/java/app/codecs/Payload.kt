package app.codecs

/**
 * The property type the encoders register their field tags under.
 */
interface Payload
