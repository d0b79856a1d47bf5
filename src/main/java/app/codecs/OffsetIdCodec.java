/*
 * Supplies a singleton ObjectEncoder. Its static block runs once, at class initialization, and
 * makes three calls of the form b_2.z(b_2.p(Payload.class, new Registration(n, Mode.DEFAULT))).
 * Unlike the other codecs here, n runs from 3 to 5. The encode method throws on every call.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class OffsetIdCodec implements ObjectEncoder {

    /**
     * Built before the static block, by source-order initialization; the class has no fields.
     */
    public static final OffsetIdCodec INSTANCE = new OffsetIdCodec();

    static {
        // The numbering starts at 3, not 1: only 3, 4 and 5 are passed.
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
    }

    /**
     * Never completes normally, so target never receives output.
     */
    @Override
    public final void encode(Object value, Object target) {
        // No non-null value is accepted; null fails as well.
        if (value == null) {
            // If target is not an ObjectEncoderContext, this cast throws ClassCastException first.
            ObjectEncoderContext output = (ObjectEncoderContext) target;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}
