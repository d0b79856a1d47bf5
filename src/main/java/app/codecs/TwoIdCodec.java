/*
 * Supplies a singleton ObjectEncoder. Its static block runs once, at class initialization, and
 * makes two calls of the form b_2.z(b_2.p(Payload.class, new Registration(n, Mode.DEFAULT))), for
 * n equal to 1 and then 2. The encode method throws on every call.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class TwoIdCodec implements ObjectEncoder {

    /**
     * Built before the static block by source-order initialization; the class has no fields.
     */
    public static final TwoIdCodec INSTANCE = new TwoIdCodec();

    static {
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
    }

    /**
     * Never completes normally, so nothing reaches target, even when it is a valid context.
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
