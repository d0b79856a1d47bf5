/*
 * Implements ObjectEncoder with an encode method that ends in an exception for every input. When
 * the class is initialized, it passes Payload.class with a Registration for each index from 1 to
 * 14, all in Mode.DEFAULT, to b_2.p, and then passes each result to b_2.z.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class AudioCodecRegistrar implements ObjectEncoder {
   /**
    * Shared instance. Java runs static initializers in source order, so this instance is built
    * before the registration block below runs.
    */
   public static final AudioCodecRegistrar INSTANCE = new AudioCodecRegistrar();

   @Override
   public final void encode(Object value, Object ctx) {
      // Any non-null value is rejected.
      if (value == null) {
         ObjectEncoderContext encodingContext = (ObjectEncoderContext)ctx;
         // throw null raises NullPointerException, so a null value also ends in an exception. If
         // ctx is not an ObjectEncoderContext, the cast above throws ClassCastException first.
         throw null;
      }
      // Reached for every non-null value, whatever ctx holds.
      throw new ClassCastException();
   }

   static {
      // Runs once when the class is initialized. Each step reassigns the same class and mode, and
      // only the Registration index changes, rising by one from 1 to 14.
      Class<Payload> modelClass = Payload.class;
      Mode beanMode = Mode.DEFAULT;
      Registration registration = new Registration(1, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(2, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(3, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(4, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(5, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(6, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(7, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(8, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(9, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(10, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(11, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(12, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(13, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(14, beanMode);
      b_2.z(b_2.p(modelClass, registration));
   }
}
