/*
 * Writes the uploader's messages to the Android log under one tag: text at debug level, throwables
 * at error level with their stack trace.
 */
package com.megvii.apo.util;

import android.util.Log;

/**
 * Log output of the uploader.
 */
public class Logger {
    private static final String TAG = "apo";

    public static void print(String message) {
        Log.d(TAG, message);
    }

    public static void printError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
