/*
 * Implements ObjectEncoder whose encode ends in an exception for every input. On class
 * initialization it hands Payload.class with Registrations 1 and 2 in Mode.DEFAULT to b_2.p, then
 * hands each result to b_2.z.
 */
package app.codecs;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.cloudwebrtc.webrtc.record.b_2;

public final class DataChannelRegistrar implements ObjectEncoder {
   public static final DataChannelRegistrar INSTANCE = new DataChannelRegistrar();

   @Override
   public final void encode(Object value, Object ctx) {
      // Any non-null value is rejected.
      if (value == null) {
         ObjectEncoderContext encodingContext = (ObjectEncoderContext)ctx;
         throw null;
      }
      throw new ClassCastException();
   }

   static {
      // Two steps, indices 1 and 2, differing only in the index.
      Class<Payload> modelClass = Payload.class;
      Mode beanMode = Mode.DEFAULT;
      Registration registration = new Registration(1, beanMode);
      b_2.z(b_2.p(modelClass, registration));
      modelClass = Payload.class;
      beanMode = Mode.DEFAULT;
      registration = new Registration(2, beanMode);
      b_2.z(b_2.p(modelClass, registration));
   }
}
