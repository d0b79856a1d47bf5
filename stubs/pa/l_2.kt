// Stand-in for an obfuscated builder scope: it carries the value its builders start from.
package pa

class l_2(@JvmField val a: Any?)
