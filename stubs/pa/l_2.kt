// Stand-in for an obfuscated builder scope: its value a.
package pa

class l_2(@JvmField val a: Any?)
