/*
 * Computes rotation angles in degrees: one method combines a destination and a source rotation,
 * and the other maps a surface rotation index of 0 to 3 to degrees.
 */
package app.codecs;

import com.cloudwebrtc.webrtc.record.b_2;

public abstract class CameraOrientationUtil {
   public static int getRelativeImageRotation(int destRotationDegrees, int sourceRotationDegrees, boolean isOppositeFacing) {
      int result;
      if (isOppositeFacing) {
         // Example: source 90 and dest 270 give (90-270+360)%360 = 180. Adding 360 keeps the
         // dividend positive when both inputs lie in 0..359, so the result stays in that range.
         result = (sourceRotationDegrees - destRotationDegrees + 360) % 360;
      } else {
         // Example: source 270 and dest 180 give 450%360 = 90.
         result = (sourceRotationDegrees + destRotationDegrees) % 360;
      }

      // The message is built only when this check passes.
      if (DebugLogger.isLoggable(2, DebugLogger.tag("CameraOrientationUtil"))) {
         StringBuilder message = (new StringBuilder())
            .append("getRelativeImageRotation: destRotationDegrees=")
            .append(destRotationDegrees)
            .append(", sourceRotationDegrees=")
            .append(sourceRotationDegrees)
            .append(", isOppositeFacing=")
            .append(isOppositeFacing)
            .append(", result=")
            .append(result);
         DebugLogger.log("CameraOrientationUtil", message.toString());
      }

      return result;
   }

   public static int getSurfaceRotationDegrees(int surfaceRotation) {
      int degrees;
      switch (surfaceRotation) {
         case 0:
            degrees = 0;
            break;
         case 1:
            degrees = 90;
            break;
         case 2:
            degrees = 180;
            break;
         case 3:
            degrees = 270;
            break;
         default:
            // Only 0 to 3 map to quarter turns; any other value throws IllegalArgumentException.
            throw new IllegalArgumentException(b_2.i(surfaceRotation, "Unsupported surface rotation: "));
      }

      return degrees;
   }
}
