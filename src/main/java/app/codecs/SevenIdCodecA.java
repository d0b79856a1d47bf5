/*
 * Supplies a singleton ObjectEncoder. Its static block runs once, at class initialization, and
 * makes seven calls of the form b_2.z(b_2.p(Payload.class, new Registration(n, Mode.DEFAULT))),
 * with n going from 1 to 7 in order. The encode method writes nothing to its target and ends every
 * call with an exception, so only the static block completes normally.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class SevenIdCodecA implements ObjectEncoder {

    /**
     * Created before the static block runs, because Java runs static initializers in source order;
     * the class holds no fields, so one instance is shared by every caller.
     */
    public static final SevenIdCodecA INSTANCE = new SevenIdCodecA();

    static {
        // Each call builds a fresh Registration and feeds the b_2.p result straight to b_2.z; the
        // numbers rise by one from 1 to 7, always with Mode.DEFAULT.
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
    }

    /**
     * Never returns normally, even with a valid context, so nothing is ever written to target and
     * callers always get an exception.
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
        // Every non-null value reaches this line, because its type is never checked.
        throw new ClassCastException();
    }
}
