// Stand-ins for media3's analytics types: AnalyticsListener.EventTime and the playback metrics a
// MediaMetricsListener gathers (pending error, dropped and played frames, error data type).
package analytics

import player.ListenerEvent

class AnalyticsEventTime

class PlaybackMetrics {
    var pendingEvent: ListenerEvent? = null
    var droppedFrames = 0
    var playedFrames = 0
    var errorType = 0
}
