/*
 * Gives the screen width in pixels from the context's display metrics; getInstance builds a new
 * object on every call rather than sharing one.
 */
package feezu.wcz_lib.utils;

import android.content.Context;

public class ScreenUtil {
    private final Context context;

    private ScreenUtil(Context context) {
        this.context = context;
    }

    public static ScreenUtil getInstance(Context context) {
        return new ScreenUtil(context);
    }

    /** Width of the screen in pixels. */
    public int getWidth() {
        // Read from the resources on each call rather than cached.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
