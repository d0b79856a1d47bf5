// Stand-in for a merged utility class of the bundled WebRTC plugin: string concatenation, and the
// firebase-encoders field descriptor builder that the codec classes register their tags with
// (p makes a one-property map, z builds it and records it in a registry that can be read back).
package com.cloudwebrtc.webrtc.record

object b_2 {
    @JvmField
    val registry: MutableList<Map<Class<*>, Any>> = ArrayList()

    @JvmStatic
    fun i(value: Int, prefix: String): String = prefix + value

    @JvmStatic
    fun <T : Any> p(type: Class<T>, property: T): Map<Class<*>, Any> = mapOf(type to property)

    @JvmStatic
    fun z(properties: Map<Class<*>, Any>): Any {
        synchronized(registry) { registry.add(properties) }
        return properties
    }
}
