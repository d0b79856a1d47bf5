/*
 * Formats a mode as OperatingMode(mode=N); for example, 3 gives OperatingMode(mode=3).
 */
package app.codecs;

public abstract class OperatingModeFormatter {
   public static String format(int mode) {
      StringBuilder builder = new StringBuilder();
      builder.append("OperatingMode(");
      builder.append("mode=");
      builder.append(mode);
      builder.append(')');
      return builder.toString();
   }
}
