// Stand-in for an option table of an outside library: each option has a code; ALL lists them in order.
package options

class Option(@JvmField val code: Int) {
    companion object {
        @JvmField
        val ALL: MutableList<Option> = ArrayList()
    }
}
