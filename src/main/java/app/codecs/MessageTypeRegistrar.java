/*
 * Implements ObjectEncoder whose encode ends in an exception for every input. On class
 * initialization it passes Payload.class with Registrations 1 through 8, all in Mode.DEFAULT, to
 * b_2.p, and passes each result to b_2.z.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class MessageTypeRegistrar implements ObjectEncoder {
   /**
    * Shared instance, created before the static block below because static initializers run in
    * source order.
    */
   public static final MessageTypeRegistrar INSTANCE = new MessageTypeRegistrar();

   @Override
   public final void encode(Object value, Object ctx) {
      // Any non-null value is rejected.
      if (value == null) {
         ObjectEncoderContext encodingContext = (ObjectEncoderContext)ctx;
         // throw null raises NullPointerException, so null input fails too. A ctx that is not an
         // ObjectEncoderContext fails earlier at the cast.
         throw null;
      }
      // Reached for every non-null value.
      throw new ClassCastException();
   }

   static {
      // Eight steps, indices 1 through 8 in order; only the index changes.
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
   }
}
