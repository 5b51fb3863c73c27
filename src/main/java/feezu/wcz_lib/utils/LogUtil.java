/*
 * Writes to the Android log at info or debug level; String.valueOf turns a null tag or message
 * into the text "null".
 */
package feezu.wcz_lib.utils;

import android.util.Log;

public class LogUtil {
    public static void print(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(Object tag, String message) {
        Log.d(String.valueOf(tag), String.valueOf(message));
    }
}
