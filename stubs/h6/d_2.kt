// Stand-in for a plugin (obfuscated name) that holds the API it hands requests to.
package h6

class d_2(@JvmField var f: Api?) {
    fun interface Api {
        fun e(request: j6.d_2)
    }
}
