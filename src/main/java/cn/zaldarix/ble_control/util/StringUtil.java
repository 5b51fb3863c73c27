/*
 * Text checks that treat null and blank text alike, plus an int parse that gives null instead of
 * throwing.
 */
package cn.zaldarix.ble_control.util;

public class StringUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** The text as an int, or null when it is not one. */
    public static Integer parseInteger(String text) {
        try {
            // Null text fails on trim and bad digits throw NumberFormatException, and both are
            // caught as RuntimeException, so " 12 " gives 12 and "x" gives null.
            return Integer.valueOf(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
