/*
 * Keeps crash reports as UTF-8 text files in a meglive_crash folder inside the app's internal
 * files directory. report writes one file per call, and getReports lists them for the uploader,
 * which deletes the files the server accepts.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

import com.megvii.meglive_sdk.manager.LivenessManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves crash reports as files until the uploader sends them.
 */
public class CrashReporter {

    /**
     * Saves one report; a null context means the SDK's context.
     */
    public static void report(String content, Context context) {
        if (context == null) {
            // Falls back to the context held by LivenessManager.
            context = LivenessManager.getInstance().getContext();
        }
        File dir = getReportDir(context);
        // When the folder is missing and cannot be created, the report is dropped.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // The millisecond time plus nanoTime keeps two reports made in the same millisecond from
        // sharing a name.
        File file = new File(dir, "crash_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".txt");
        FileOutputStream out = null;
        // A write error is only printed; the stream is closed in finally either way.
        try {
            out = new FileOutputStream(file);
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The saved reports not yet uploaded. */
    public static File[] getReports(Context context) {
        File[] files = getReportDir(context).listFiles();
        // listFiles gives null when the folder does not exist yet, so callers get an empty array
        // instead.
        return files == null ? new File[0] : files;
    }

    private static File getReportDir(Context context) {
        return new File(context.getFilesDir(), "meglive_crash");
    }
}
