/*
 * Unit tests for camera helpers: orientation math and its verbose logging, GL matrix transforms,
 * MP4 box seeking over in-memory bytes, and CameraSettingsStore merging updates into a capture
 * request map. transform applies a matrix operation to a point, box builds a size-prefixed box,
 * and seek joins boxes into one ExtractorInput for Mp4BoxSeeker.
 */
package camera

import android.hardware.camera2.CameraMetadata.*
import android.hardware.camera2.CaptureRequest.*
import android.hardware.camera2.params.MeteringRectangle
import android.opengl.Matrix
import android.util.Log
import androidx.media3.common.DataReader
import androidx.media3.extractor.DefaultExtractorInput
import app.codecs.CameraOrientationUtil
import app.codecs.GlMatrixUtil
import app.codecs.Mp4BoxSeeker
import cameramodes.AeMode
import cameramodes.AfMode
import cameramodes.FlashMode
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CameraMathTest {
    @Test
    fun orientationMathLogsOnlyWhenVerboseIsLoggable() {
        val tag = "CameraOrientationUtil"
        assertEquals(180, CameraOrientationUtil.getRelativeImageRotation(270, 90, true))
        assertEquals(90, CameraOrientationUtil.getRelativeImageRotation(180, 270, false))
        // No log is written unless VERBOSE is loggable for the tag.
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty())
        ShadowLog.setLoggable(tag, Log.VERBOSE)
        CameraOrientationUtil.getRelativeImageRotation(90, 0, false)
        assertEquals("getRelativeImageRotation: destRotationDegrees=90, sourceRotationDegrees=0, isOppositeFacing=false, result=90",
            ShadowLog.getLogsForTag(tag).single().msg)
        // Surface rotation indices 0 to 3 map to 0, 90, 180 and 270 degrees; any other index
        // throws.
        assertEquals(listOf(0, 90, 180, 270), (0..3).map { CameraOrientationUtil.getSurfaceRotationDegrees(it) })
        val e = assertThrows(IllegalArgumentException::class.java) { CameraOrientationUtil.getSurfaceRotationDegrees(4) }
        assertEquals("Unsupported surface rotation: 4", e.message)
    }

    private fun transform(op: (FloatArray) -> Unit, x: Float, y: Float): FloatArray {
        // Starts from identity, applies op, and multiplies the homogeneous point (x, y, 0, 1),
        // keeping x and y.
        val m = FloatArray(16).also { Matrix.setIdentityM(it, 0); op(it) }
        return FloatArray(4).also { Matrix.multiplyMV(it, 0, m, 0, floatArrayOf(x, y, 0f, 1f), 0) }.copyOf(2)
    }

    @Test
    fun glMatrixRotatesAboutTheCentreAndFlipsVertically() {
        // A 90-degree turn about (0.5, 0.5) takes (1, 0.5) to (0.5, 1).
        assertArrayEquals(floatArrayOf(0.5f, 1f), transform({ GlMatrixUtil.rotateAroundCenter(it, 90f) }, 1f, 0.5f), 1e-5f)
        // The flip maps y to 1 − y: 0.2 becomes 0.8, and x stays 0.3.
        assertArrayEquals(floatArrayOf(0.3f, 0.8f), transform(GlMatrixUtil::flipVertically, 0.3f, 0.2f), 1e-5f)
    }

    /**
     * Writes a 4-byte big-endian size and a 4-byte type before the body; size can be set to
     * declare a length other than the bytes written.
     */
    private fun box(type: String, body: ByteArray, size: Int = 8 + body.size) =
        ByteBuffer.allocate(8 + body.size).putInt(size).put(type.toByteArray()).put(body).array()

    private fun seek(allowLength: Boolean, vararg boxes: ByteArray) = boxes.fold(ByteArray(0)) { all, b -> all + b }.let {
        Mp4BoxSeeker.findMoovBox(DefaultExtractorInput(DataReader(ByteArrayInputStream(it)::read), 0, it.size.toLong()), allowLength)
    }

    @Test
    fun mp4SeekerWantsAHeicFtypThenAnMpvdBox() {
        val heic = box("ftyp", "heic0000".toByteArray())
        // A heic ftyp with at least 8 body bytes is enough when allowLength is false.
        assertTrue(seek(false, heic))
        assertFalse(seek(false, box("ftyp", "mif10000".toByteArray())))
        // A 4-byte ftyp body is too short, and a declared size of 4 (smaller than the header) is
        // rejected.
        assertFalse(seek(false, box("ftyp", "heic".toByteArray())))
        assertFalse(seek(false, box("ftyp", ByteArray(0), size = 4)))
        // With allowLength true, ftyp alone is not enough; an mpvd box must follow, and free and
        // skip boxes are passed over on the way.
        assertFalse(seek(true, heic))
        assertTrue(seek(true, heic, box("free", ByteArray(3)), box("skip", ByteArray(0)), box("mpvd", ByteArray(0))))
        // Size 1 means a 64-bit size follows the type, as in ISO BMFF; 24 covers this whole
        // buffer.
        val large = ByteBuffer.allocate(24).putInt(1).put("ftyp".toByteArray()).putLong(24).put("heic".toByteArray()).array()
        assertTrue(seek(true, large, box("mpvd", ByteArray(2))))
    }

    @Test
    fun settingsStoreKeepsCurrentValuesAndMapsModesRegionsThenLocks() {
        val store = CameraSettingsStore()
        val region = MeteringRectangle(0, 0, 10, 10, 1)
        store.update(aeMode = AeMode.ON, aeRegions = listOf(region), awbLock = true)
        // The empty aeRegions leaves the earlier region in place, and aeMode and awbLock carry
        // over from the first update.
        store.update(afMode = AfMode.CONTINUOUS_PICTURE, aeRegions = emptyList(), aeLock = false, flashMode = FlashMode.TORCH,
            videoStabilization = true)
        val map = store.toRequestMap()
        // The expected order is modes, then regions, then locks and stabilisation, with awbLock
        // last.
        assertEquals(listOf(CONTROL_AE_MODE, CONTROL_AF_MODE, FLASH_MODE,
            CONTROL_AE_REGIONS, CONTROL_AE_LOCK, CONTROL_VIDEO_STABILIZATION_MODE, CONTROL_AWB_LOCK), map.keys.toList())
        assertEquals(listOf(CONTROL_AE_MODE_ON, CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            FLASH_MODE_TORCH, false, CONTROL_VIDEO_STABILIZATION_MODE_ON, true), map.values.filter { it !is Array<*> })
        assertArrayEquals(arrayOf(region), map[CONTROL_AE_REGIONS] as Array<*>)
    }
}
