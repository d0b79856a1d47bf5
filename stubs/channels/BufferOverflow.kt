// Stand-in for kotlinx.coroutines.channels.BufferOverflow (renamed copy).
package channels

enum class BufferOverflow { SUSPEND, DROP_OLDEST, DROP_LATEST }
