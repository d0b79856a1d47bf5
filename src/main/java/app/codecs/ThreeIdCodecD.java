/*
 * Supplies a singleton ObjectEncoder. Its static block runs once, at class initialization, and
 * makes three calls of the form b_2.z(b_2.p(Payload.class, new Registration(n, Mode.DEFAULT))),
 * with n going from 1 to 3. The encode method throws on every call and writes nothing.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class ThreeIdCodecD implements ObjectEncoder {

    /**
     * Built before the static block by source-order initialization; the class has no fields, so
     * one instance suffices.
     */
    public static final ThreeIdCodecD INSTANCE = new ThreeIdCodecD();

    static {
        // The numbers run 1 to 3 with no gaps, all with Mode.DEFAULT.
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
    }

    /**
     * Never completes normally, so target never receives output, even when it is a valid context.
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
        throw new ClassCastException();
    }
}
