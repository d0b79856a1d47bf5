/*
 * Registers fake camera2 cameras, each with a lens facing and one capability, then checks which
 * IDs CameraIdManager reports as available. Each test builds its manager through `manager`, with
 * or without a lens-facing selector. It then checks the ID set, the filtering of a given list, a
 * single camera lookup, or replacement of the set. The first test shows that without a selector,
 * IDs "0" and "1" stay even when they only have depth output, while any other ID needs the
 * backward-compatible capability.
 */
package app.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE as BC
import android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT as DEPTH
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata.LENS_FACING_BACK as BACK
import android.hardware.camera2.CameraMetadata.LENS_FACING_FRONT as FRONT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraIdManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each camera gets exactly one capability. The default BC makes it backward compatible, and
     * DEPTH makes it depth-only.
     */
    private fun camera(id: String, facing: Int, capability: Int = BC) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(capability))
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /**
     * The thread config runs each task inline through it.run(), so the manager's work is done
     * before the constructor or a call returns. A null lensFacing builds the manager with no
     * selector.
     */
    private fun manager(lensFacing: Int? = null) = CameraIdManager(
        lazy { C.CameraPipe(context) }, context, P.CameraThreadConfig { it.run() }, u.Camera2InteropCallbacks(),
        lensFacing?.let { J.CameraSelector(it) }, p3.StreamSpecsCalculator(), null,
    )

    @Test
    fun startKeepsZeroOneAndBackwardCompatibleCameras() {
        // "3" is depth-only and is neither "0" nor "1", so it is dropped. The result lists the
        // kept IDs in ascending order.
        camera("0", BACK, DEPTH)
        camera("1", FRONT, DEPTH)
        camera("2", BACK)
        camera("3", BACK, DEPTH)
        assertEquals(listOf("0", "1", "2"), manager().getAvailableCameraIds().toList())
    }

    @Test
    fun selectorKeepsItsLensFacingAndSkipsByHeuristic() {
        camera("0", BACK)
        camera("1", BACK)
        camera("2", FRONT)
        camera("3", BACK)
        // "0" faces back, so "1" is skipped though it faces back too.
        assertEquals(setOf("0", "3"), manager(BACK).getAvailableCameraIds())
        // Only "2" faces front, so the front selector keeps it alone.
        assertEquals(setOf("2"), manager(FRONT).getAvailableCameraIds())
    }

    @Test
    fun heuristicWithoutCameraZeroSkipsNothing() {
        // With no camera "0", both back cameras stay, so the skip seen in the previous test needs
        // "0" to be present.
        camera("1", BACK)
        camera("2", BACK)
        assertEquals(setOf("1", "2"), manager(BACK).getAvailableCameraIds())
    }

    @Test
    fun selectorOnUnknownCameraThrowsInitializationException() {
        camera("0", BACK)
        // No characteristics are registered for "7". The manager surfaces the failure as an
        // InitializationException whose cause is an IllegalStateException, and fail() runs only if
        // nothing is thrown.
        try {
            manager(BACK).filterBackwardCompatibleCameras(listOf("0", "7"))
            fail()
        } catch (e: J.InitializationException) {
            assertTrue(e.cause is IllegalStateException)
        }
    }

    @Test
    fun getCameraGivesTheCameraOfThatId() {
        camera("0", BACK)
        camera("2", FRONT)
        assertEquals("2", manager().getCamera("2").cameraInfoInternal.cameraId)
    }

    @Test
    fun updateReplacesTheSetButKeepsItOnAnOrderChange() {
        camera("0", BACK)
        camera("2", FRONT)
        camera("4", FRONT, DEPTH)
        val manager = manager()
        // The input order "2", "0", "4" comes back sorted as "0", "2", and the depth-only "4" is
        // filtered out.
        manager.updateAvailableCameras(listOf("2", "0", "4"))
        assertEquals(listOf("0", "2"), manager.getAvailableCameraIds().toList())
        manager.updateAvailableCameras(listOf("2"))
        assertEquals(setOf("2"), manager.getAvailableCameraIds())
        (manager.getAvailableCameraIds() as MutableSet).clear()
        assertEquals(setOf("2"), manager.getAvailableCameraIds())
    }

    @Test
    fun secondConstructorRegistersWithHost() {
        val host = w1.C_2("key")
        val registry = s1.z_2()
        // The constructor must leave an s1.i_2 registered under the host's "key" and exactly one
        // s1.s_2 among host.n's listeners.
        CameraIdManager(host, w1.x_2(), registry, 1, 2, 3, 4)
        assertTrue(registry.registered["key"] is s1.i_2)
        assertTrue(host.n.listeners.single() is s1.s_2)
    }
}
