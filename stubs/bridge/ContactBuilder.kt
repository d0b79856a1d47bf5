// Stand-in for an obfuscated builder made from a scope's value (not the contacts plugin's builder).
package bridge

class ContactBuilder(@JvmField val scope: Any?)
