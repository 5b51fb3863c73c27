/*
 * Reads strings from the app's private shared preferences file, returning the given default when
 * the key is missing.
 */
package feezu.wcz_lib.utils;

import android.content.Context;

/** The app's shared preferences, file "zaldarix". */
public class PrefsUtil {
    public static final String PREFS_NAME = "zaldarix";

    public static String getString(Context context, String key, String defaultValue) {
        // A value stored under this key with another type makes getString throw
        // ClassCastException.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
