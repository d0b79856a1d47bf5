package app.codecs

/**
 * One field tag and its encoding, registered as a Payload property.
 */
class Registration(val tag: Int, val mode: Mode) : Payload
