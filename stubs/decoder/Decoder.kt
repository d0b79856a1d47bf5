// Stand-ins for media3's DecoderCounters (dropped and rendered buffers) and a metadata event with its source.
package decoder

import player.ConnectionEvent

class DecoderStats(@JvmField val droppedFrames: Int, @JvmField val playedFrames: Int)

class MediaEvent(@JvmField val source: Source) {
    class Source(@JvmField val metadata: ConnectionEvent)
}
