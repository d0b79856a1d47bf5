// Stand-in for data transport's ClientMetrics.Builder.
package builders

import logmetrics.MetricsSnapshot
import logmetrics.SourceMetrics
import logmetrics.TimeWindow

class LogEventBuilder {
    var window: TimeWindow? = null
    var sourceMetrics: MutableList<SourceMetrics> = ArrayList()
    var globalMetrics: Any? = null
    var namespace: String = ""

    fun build() = MetricsSnapshot(window, sourceMetrics, globalMetrics, namespace)
}
