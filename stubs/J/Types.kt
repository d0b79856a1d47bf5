// Stand-ins for obfuscated classes of package J that the contacts2 function classes use.
package J

/** A service handle. */
class x_2

/** A failure carrying a status code. */
class a0_2(@JvmField val a: Int) : Exception("status $a")

/** A holder whose field h is read. */
class J0_2(@JvmField val h: Any?)
