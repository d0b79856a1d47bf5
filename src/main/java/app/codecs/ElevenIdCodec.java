/*
 * Supplies a singleton ObjectEncoder. Its static block runs once, when the class is first
 * initialized, and makes eleven calls of the form b_2.z(b_2.p(Payload.class, new Registration(n,
 * Mode.DEFAULT))), with n going from 1 to 11 in order. The encode method writes nothing to its
 * target and ends every call with an exception. That makes the static block the only part of the
 * class that completes normally.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class ElevenIdCodec implements ObjectEncoder {

    /**
     * Created before the static block below runs, because Java runs static initializers in source
     * order; the class has no fields, so this one instance can serve every caller.
     */
    public static final ElevenIdCodec INSTANCE = new ElevenIdCodec();

    static {
        // The numbers given to Registration are consecutive from 1 to 11, each paired with
        // Mode.DEFAULT, and each call builds its own Registration whose b_2.p result goes straight
        // into b_2.z.
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                1,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                2,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                3,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                4,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                5,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                6,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                7,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                8,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                9,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                10,
                                Mode.DEFAULT
                        )
                )
        );
        // The eleventh and last call; the numbers rise by one per call, so the call count equals
        // the highest number.
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                11,
                                Mode.DEFAULT
                        )
                )
        );
    }

    /**
     * Never completes normally, even with a valid context, so nothing is ever written to target
     * and every caller must expect an exception.
     */
    @Override
    public final void encode(Object value, Object target) {
        // No non-null value is accepted; null fails as well.
        if (value == null) {
            // If target is not an ObjectEncoderContext, this cast throws ClassCastException before the
            // NullPointerException.
            ObjectEncoderContext output = (ObjectEncoderContext) target;
            throw new NullPointerException();
        }
        // Reached for every non-null value, so the type of the value is never examined.
        throw new ClassCastException();
    }
}
