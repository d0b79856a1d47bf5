// Stand-in for data transport's TransportContext: a backend and a priority.
package transport

data class DeliveryContext(val backendName: String, val priority: Int)
