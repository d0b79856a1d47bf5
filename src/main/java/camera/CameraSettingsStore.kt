/*
 * Keeps one snapshot of camera capture settings in a StateFlow and turns the current snapshot into
 * an ordered map of camera2 capture-request keys. update merges only the values a caller passes
 * into a copy of the previous snapshot, so partial changes from different callers add up instead
 * of replacing each other. toRequestMap reads the snapshot once and writes a key only for each
 * setting that is not null. Modes become their int values, region lists become arrays, and
 * booleans are set directly or mapped to the stabilization constants.
 */
package camera

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import cameramodes.AeMode
import cameramodes.AfMode
import cameramodes.AwbMode
import cameramodes.FlashMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds camera2 settings and maps them to capture request keys.
 */
class CameraSettingsStore {


    /**
     * StateFlow emits a new snapshot only when it is not equal to the current one, so an update
     * that changes nothing notifies no collector.
     */
    val state = MutableStateFlow(CameraSettings())


    // Null arguments and empty region lists keep the current value.
    fun update(

            aeMode: AeMode? = null,

            afMode: AfMode? = null,

            awbMode: AwbMode? = null,

            flashMode: FlashMode? = null,

            aeRegions: List<MeteringRectangle>? = null,

            afRegions: List<MeteringRectangle>? = null,

            awbRegions: List<MeteringRectangle>? = null,

            aeLock: Boolean? = null,

            videoStabilization: Boolean? = null,

            awbLock: Boolean? = null

    ) {

        // state.update is a compare-and-set loop that may run the lambda more than once under
        // contention, so the lambda only builds a copy from old. Since null means "keep", update
        // can never clear a field back to null. False is still applied, because only null is
        // skipped. An empty region list also keeps the old regions: passing aeRegions =
        // emptyList() leaves the previous AE regions in place.
        state.update { old ->

            old.copy(

                    aeMode = aeMode ?: old.aeMode,

                    afMode = afMode ?: old.afMode,

                    awbMode = awbMode ?: old.awbMode,

                    flashMode = flashMode ?: old.flashMode,

                    aeRegions = aeRegions?.takeIf { it.isNotEmpty() } ?: old.aeRegions,

                    afRegions = afRegions?.takeIf { it.isNotEmpty() } ?: old.afRegions,

                    awbRegions = awbRegions?.takeIf { it.isNotEmpty() } ?: old.awbRegions,

                    aeLock = aeLock ?: old.aeLock,

                    videoStabilization = videoStabilization ?: old.videoStabilization,

                    awbLock = awbLock ?: old.awbLock

            )

        }

    }


    /**
     * Settings that are null add no key. LinkedHashMap keeps the entries in the order modes,
     * regions, then locks, with video stabilization between the two locks.
     */
    fun toRequestMap(): LinkedHashMap<CaptureRequest.Key<*>, Any> {

        // Read once so that every key in the map comes from the same snapshot, even if update runs
        // at the same time.
        val s = state.value

        return LinkedHashMap<CaptureRequest.Key<*>, Any>().apply {
            // modes -> ints
            s.aeMode?.let { put(CaptureRequest.CONTROL_AE_MODE, it.value) }
            s.afMode?.let { put(CaptureRequest.CONTROL_AF_MODE, it.value) }
            s.awbMode?.let { put(CaptureRequest.CONTROL_AWB_MODE, it.value) }
            s.flashMode?.let { put(CaptureRequest.FLASH_MODE, it.value) }

            // regions
            s.aeRegions?.let { put(CaptureRequest.CONTROL_AE_REGIONS, it.toTypedArray()) }
            // camera2 region keys hold arrays of MeteringRectangle, so each list is converted. The
            // map is typed Any, so the compiler does not check these value types.
            s.afRegions?.let { put(CaptureRequest.CONTROL_AF_REGIONS, it.toTypedArray()) }
            s.awbRegions?.let { put(CaptureRequest.CONTROL_AWB_REGIONS, it.toTypedArray()) }

            // locks
            s.aeLock?.let { put(CaptureRequest.CONTROL_AE_LOCK, it) }
            // False is written as the explicit OFF constant rather than left out, so turning
            // stabilization off still puts a key in the map.
            s.videoStabilization?.let {
                put(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    if (it) CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON else CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
            }
            // AE and AWB locks are Boolean keys in camera2, so the stored Boolean is put
            // unchanged.
            s.awbLock?.let { put(CaptureRequest.CONTROL_AWB_LOCK, it) }
        }

    }

}
