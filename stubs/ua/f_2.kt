// Stand-in for kotlinx's CoroutineContext.Element (obfuscated name).
package ua

open class f_2
