// Stand-in for kotlinx.coroutines' ChannelResult holder (renamed copy).
package channels

class Outcome(@JvmField val value: Any?)
