// Stand-in for kotlinx.coroutines' ChannelResult.Failed (renamed copy): a trySend that did not go through.
package channels

class Suspended
