package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class OneIdCodec implements ObjectEncoder {

    /**
     * Built before the registration below runs, since static initializers run in source order.
     */
    public static final OneIdCodec INSTANCE = new OneIdCodec();

    static {
        // Only id 1 is registered for Payload, in Mode.DEFAULT.
        b_2.z(
                b_2.p(
                        Payload.class,
                        new Registration(
                                1,
                                Mode.DEFAULT
                        )
                )
        );
    }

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
