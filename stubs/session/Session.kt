// Stand-ins for camera-pipe: the session's image buffer (at most three frames, newest first) and the
// coroutine that fetches camera presence (the camera ids) into a future's completer.
package session

import androidx.concurrent.futures.CallbackToFutureAdapter
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import presence.CameraPresenceSource

class CameraSession(listener: Any?) {
    @JvmField
    val imageBuffer = ImageBuffer(listener)

    class ImageBuffer(@JvmField val listener: Any?) {
        @JvmField
        val lock = Any()

        @JvmField
        val images = ArrayDeque<Any?>()

        fun pollOldest(): Any? = images.pollLast()
    }
}

class FetchDataCoroutine(
    private val source: CameraPresenceSource,
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            completer.set(source.fetchData())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
