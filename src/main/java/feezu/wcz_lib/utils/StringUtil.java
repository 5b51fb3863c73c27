/*
 * Text helpers for forms and display: an emptiness test that also treats the literal text null as
 * empty, a length filter for input fields, whitespace cleanup, a strict date check and phone
 * masking.
 */
package feezu.wcz_lib.utils;

import android.text.InputFilter;

public class StringUtil {
    public static boolean isEmpty(String text) {
        // "null" counts as empty only in that exact lowercase form, so " null " with blanks does
        // not.
        return text == null || text.trim().length() == 0 || "null".equals(text);
    }

    /** One filter that caps the text at maxLength characters. */
    public static InputFilter[] createLengthFilters(int maxLength) {
        return new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
    }

    /** The text without line breaks, tabs and the blanks around it; null becomes "". */
    public static String sanitize(String text) {
        // Line breaks and tabs inside the text go too, so "a\nb " becomes "ab".
        return text == null ? "" : text.replaceAll("[\t\r\n]", "").trim();
    }

    /** Whether the text is a date written yyyy-MM-dd, read strictly. */
    public static boolean isDate(String text) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient, so month 13 or a 30th of February fails instead of rolling over.
        format.setLenient(false);
        try {
            format.parse(text);
            return true;
        } catch (Exception e) {
            // Null text also ends here and gives false.
            return false;
        }
    }

    /** An 11-digit phone number with its middle four digits hidden. */
    public static String formatPhone(String phone) {
        // Anything other than exactly 11 characters, null included, is returned unchanged.
        if (phone == null || phone.length() != 11) {
            return phone;
        }
        // Keeps the first three and last four characters, so 12345678901 becomes 123****8901.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
