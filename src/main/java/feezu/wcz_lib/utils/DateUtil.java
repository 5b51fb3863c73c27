/*
 * Formats a date with the given SimpleDateFormat pattern in the default locale and time zone,
 * using a new formatter on each call.
 */
package feezu.wcz_lib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
