/*
 * Checks that loading each class named in ids appends entries to b_2.registry carrying the listed
 * tags, in order, all with Mode.DEFAULT. It also checks that the class's INSTANCE is an
 * ObjectEncoder whose encode throws for each argument pair tried. target is a proxy
 * ObjectEncoderContext whose every method returns null.
 */
package app.codecs

import com.cloudwebrtc.webrtc.record.b_2
import com.google.firebase.encoders.ObjectEncoder
import com.google.firebase.encoders.ObjectEncoderContext
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test

class EncoderRegistrationTest {
    private val ids = mapOf(
        "AudioCodecRegistrar" to 1..14, "BitrateModeRegistrar" to 1..3, "CameraFacingRegistrar" to 1..7,
        "DataChannelRegistrar" to 1..2, "DtlsStateRegistrar" to 1..3, "ErrorCodeRegistrar" to 1..3,
        "FrameTypeRegistrar" to 1..3, "IceStateRegistrar" to 1..6, "MessageTypeRegistrar" to 1..8,
        "ResolutionRegistrar" to 1..4, "SessionStateRegistrar" to 1..3, "StatsTypeRegistrar" to 1..3,
        "VideoCodecRegistrar" to 1..2, "OneIdCodec" to 1..1, "OneIdCodecB" to 1..1, "TwoIdCodec" to 1..2,
        "ThreeIdCodecA" to 1..3, "ThreeIdCodecB" to 1..3, "ThreeIdCodecC" to 1..3, "ThreeIdCodecD" to 1..3,
        "FourIdCodec" to 1..4, "OffsetIdCodec" to 3..5, "SevenIdCodecA" to 1..7, "SevenIdCodecB" to 1..7,
        "ElevenIdCodec" to 1..11, "FifteenIdCodec" to 1..15,
    )
    private val target = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ObjectEncoderContext::class.java)) { _, _, _ -> null }

    @Test
    fun loadingEachClassRegistersItsIdsAndEncodeRejectsEveryValue() {
        for ((name, range) in ids) {
            // The registry sizes before and after the class is first touched bracket the entries
            // its loading added. This relies on no earlier code having loaded the class, since
            // class initialization runs once per class loader.
            val before = b_2.registry.size
            // Class.forName initializes the class, which is what adds the entries. INSTANCE is the
            // Kotlin object's singleton field.
            val codec = Class.forName("app.codecs.$name").getField("INSTANCE").get(null)
            val added = b_2.registry.subList(before, b_2.registry.size).map {
                // Each added entry is a single-key map from Payload's class to a Registration.
                assertEquals(setOf(Payload::class.java), it.keys)
                it.getValue(Payload::class.java) as Registration
            }
            // OffsetIdCodec must add tags 3, 4, 5; every other class starts at 1.
            assertEquals(name, range.toList(), added.map { it.tag })
            assertEquals(name, setOf(Mode.DEFAULT), added.map { it.mode }.toSet())
            assertTrue(name, codec is ObjectEncoder<*>)
            // The raw ObjectEncoder's encode(Object, Object), so that a target of another type reaches the codec.
            val handle = MethodHandles.publicLookup().findVirtual(codec.javaClass, "encode",
                MethodType.methodType(Void.TYPE, Any::class.java, Any::class.java))
            // invokeWithArguments lets the encoder's own exception through unwrapped, so
            // assertThrows sees its real type.
            val encode: (Any?, Any?) -> Unit = { value, ctx -> handle.invokeWithArguments(codec, value, ctx) }
            // A String value fails the cast, as does a plain Any context. A null value with a
            // proper context throws NullPointerException instead.
            assertThrows(name, ClassCastException::class.java) { encode("value", target) }
            assertThrows(name, ClassCastException::class.java) { encode(null, Any()) }
            assertThrows(name, NullPointerException::class.java) { encode(null, target) }
        }
    }
}
