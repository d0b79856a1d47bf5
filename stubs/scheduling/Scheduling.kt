// Stand-ins for data transport's scheduling: the work initializer (store and scheduler), the uploader's
// event store, and a work scheduler that records each transport context's scheduled attempt once.
package scheduling

import transport.DeliveryContext

class EventRecord(@JvmField val store: Any, @JvmField val scheduler: WorkScheduler)

class MetricsUploader(@JvmField val eventStore: Any)

class WorkScheduler {
    val scheduled = LinkedHashMap<DeliveryContext, Int>()

    fun schedule(context: DeliveryContext, attemptNumber: Int, force: Boolean) {
        if (context !in scheduled) scheduled[context] = attemptNumber
    }
}
