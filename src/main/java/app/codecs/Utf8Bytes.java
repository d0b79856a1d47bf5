/*
 * Tests a byte with a signed compare against -65: the result is true for 0x00–0x7F and 0xC0–0xFF,
 * and false only for 0x80–0xBF.
 */
package app.codecs;

public abstract class Utf8Bytes {
    public static boolean isNotTrailingByte(byte b) {
        return b > (byte) 0xBF;
    }
}
