/*
 * Converts between bytes and upper-case hex text; toHex produces the data broadcasts' text.
 */
package cn.zaldarix.ble_control.util;

public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex text of the bytes, two digits each; null gives "". */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Shifting and then masking with 0x0f drops the sign bits: byte 0xFE gives F, then E.
            buf.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return buf.toString();
    }

    /** The bytes of hex text; null when the text is not an even count of hex digits. */
    public static byte[] toBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts both cases, so lower-case text also decodes; -1 marks a
            // non-hex character.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "FE" gives (15 << 4) | 14 = 254, stored as the byte -2.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
