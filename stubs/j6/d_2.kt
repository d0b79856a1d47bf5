// Stand-in for a plugin request message (obfuscated name).
package j6

class d_2
