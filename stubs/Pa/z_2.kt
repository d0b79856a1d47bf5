// Stand-in for kotlinx's Job (obfuscated name), a context element.
package Pa

class z_2 : ua.f_2()
