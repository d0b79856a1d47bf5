// Stand-in for kotlin.Unit (renamed copy): the result of a send that went through.
package core

object Unit
