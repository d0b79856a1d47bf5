// Stand-ins for data transport's client metrics (ClientMetrics, TimeWindow, LogSourceMetrics,
// LogEventDropped) and LogEventDropped.Reason with its stored numbers.
package logmetrics

enum class DropReason(val number: Int) {
    REASON_UNKNOWN(0), MESSAGE_TOO_OLD(1), CACHE_FULL(2), PAYLOAD_TOO_BIG(3), MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5), SERVER_ERROR(6);

    companion object {
        fun of(number: Int) = entries.firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}

data class TimeWindow(val startMs: Long, val endMs: Long)

data class Dropped(val reason: DropReason, val count: Long)

data class SourceMetrics(val logSource: String, val drops: MutableList<Dropped>)

data class MetricsSnapshot(
    val window: TimeWindow?,
    val sourceMetrics: List<SourceMetrics>,
    val globalMetrics: Any?,
    val namespace: String,
) {
    companion object {
        @JvmField
        val DEFAULT_VALUE = MetricsSnapshot(null, emptyList(), null, "")
    }
}
