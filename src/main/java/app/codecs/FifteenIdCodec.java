/*
 * Supplies a singleton ObjectEncoder. Its static block runs once, at class initialization, and
 * makes fifteen calls of the form b_2.z(b_2.p(Payload.class, new Registration(n, Mode.DEFAULT))),
 * with n going from 1 to 15 in order. The encode method writes nothing to its target and ends
 * every call with an exception. That makes the static block the only part of the class that
 * completes normally. The class has the same shape as the other numbered codecs here and differs
 * only in how many numbers it passes.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class FifteenIdCodec implements ObjectEncoder {

    /**
     * Created before the static block runs, because static initializers execute in source order;
     * the class holds no fields, so one shared instance is enough.
     */
    public static final FifteenIdCodec INSTANCE = new FifteenIdCodec();

    static {
        // Each call builds a fresh Registration and hands the result of b_2.p directly to b_2.z;
        // the numbers start at 1 and rise by one per call, always with Mode.DEFAULT.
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
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                11,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                12,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                13,
                                Mode.DEFAULT
                        )
                )
        );
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                14,
                                Mode.DEFAULT
                        )
                )
        );
        // The fifteenth and final call; the last number, 15, matches the number of calls because
        // the sequence has no gaps.
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                15,
                                Mode.DEFAULT
                        )
                )
        );
    }

    /**
     * Never returns normally, including when target is a real context, so no output ever reaches
     * target and callers always get an exception.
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
        // Every non-null value lands here whatever its type, because no type check precedes this
        // throw.
        throw new ClassCastException();
    }
}
