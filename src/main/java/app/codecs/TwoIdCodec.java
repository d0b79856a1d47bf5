package app.codecs;

import encoders.EncodeTarget;
import encoders.Encoder;
import com.cloudwebrtc.webrtc.record.b_2;

public final class TwoIdCodec implements Encoder {

    /**
     * Built before the registrations below run, since Java runs static initializers in source
     * order.
     */
    public static final TwoIdCodec INSTANCE = new TwoIdCodec();

    static {
        // Registers Payload with ids 1 and 2, both in Mode.DEFAULT, once per class load.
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

    @Override
    public final void encode(Object value, Object target) {
        // No non-null value is accepted; null fails as well.
        if (value == null) {
            // If target is not an EncodeTarget, this cast throws ClassCastException before the
            // NullPointerException.
            EncodeTarget output = (EncodeTarget) target;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}
