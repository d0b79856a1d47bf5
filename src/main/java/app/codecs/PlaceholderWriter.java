/*
 * Appends count question marks separated by commas; for example, count 3 gives "?,?,?", and zero
 * or a negative count appends nothing.
 */
package app.codecs;

public abstract class PlaceholderWriter {
    public static final void appendPlaceholders(int count, StringBuilder buffer) {
        for (int i = 0; i < count; i++) {
            buffer.append("?");
            if (i < count - 1) {
                buffer.append(",");
            }
        }
    }
}
