/*
 * Sets up process-wide state when the app starts: it keeps the application context for code that
 * has none, and fixes the image folder under external storage.
 */
package cn.zaldarix.app;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class MyApplication extends Application {
    /** Folder of the app's files on external storage. */
    public static String rootDirName = "zaldarix";
    /** Sub-folder of rootDirName that holds the trip evaluation photos. */
    public static String evaluateImageDir = "evaluate";
    /** Folder of cropped and saved images. */
    public static String IMAGE_DIR;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // IMAGE_DIR stays null until this runs, so code that may run before the application is
        // created must not read it.
        IMAGE_DIR = new File(Environment.getExternalStorageDirectory(), rootDirName + File.separator + "image").getPath();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** A plate number with a dot after its region letters, "京A12345" as "京A·12345"; null as "". */
    public static String formatLicense(String license) {
        // A plate that already holds the dot, or has two characters or fewer, is returned as it
        // is, so formatting twice never adds a second dot.
        if (license == null || license.length() <= 2 || license.indexOf('\u00B7') >= 0) {
            return license == null ? "" : license;
        }
        return license.substring(0, 2) + '\u00B7' + license.substring(2);
    }
}
