package app.codecs;

import encoders.EncodeTarget;
import encoders.Encoder;
import com.cloudwebrtc.webrtc.record.b_2;

public final class ThreeIdCodecA implements Encoder {

    /**
     * Built before the registrations below run, since static initializers run in source order.
     */
    public static final ThreeIdCodecA INSTANCE = new ThreeIdCodecA();

    static {
        // Ids 1 through 3 are registered for Payload in ascending order, all in Mode.DEFAULT.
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
