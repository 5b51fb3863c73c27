/*
 * Holds the details of a crash and renders them as text: one key=value line per field, then the
 * stack trace.
 */
package com.megvii.meglive_sdk.model;

import android.os.Build;
import android.util.Log;

/**
 * Report of a crash during a detection run: when the run started and crashed, its biz token, the
 * device and the stack trace.
 */
public class CrashInfo {
    private final long startTime;
    private final String bizToken;
    private final Throwable throwable;
    /**
     * Taken when the object is constructed, not when toString runs.
     */
    private final long crashTime = System.currentTimeMillis();

    public CrashInfo(long startTime, String bizToken, Throwable throwable) {
        this.startTime = startTime;
        this.bizToken = bizToken;
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        // Times are raw milliseconds; the device model and API level are read when the text is
        // built.
        return "start=" + startTime + "\ncrash=" + crashTime + "\nbiz_token=" + bizToken
                + "\nmodel=" + Build.MODEL + "\nsdk=" + Build.VERSION.SDK_INT
                + "\n" + Log.getStackTraceString(throwable);
    }
}
