package app.codecs;

import encoders.EncodeTarget;
import encoders.Encoder;
import com.cloudwebrtc.webrtc.record.b_2;

public final class OneIdCodecB implements Encoder {

    /**
     * Built before the registration below runs, since static initializers run in source order.
     */
    public static final OneIdCodecB INSTANCE = new OneIdCodecB();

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
            // If target is not an EncodeTarget, this cast throws ClassCastException first.
            EncodeTarget output = (EncodeTarget) target;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}
