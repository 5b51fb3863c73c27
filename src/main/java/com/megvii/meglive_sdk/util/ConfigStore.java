/*
 * Reads and writes the SDK's persistent settings through PrefsHelper under fixed keys. The biz
 * token and mode come back as "" and 0 when nothing was stored, and the server address comes from
 * a system property read on each call.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

import com.megvii.meglive_sdk.model.LivenessMode;

/**
 * SDK settings kept through PrefsHelper: the biz token of the current init, the detection mode the
 * server gave for it, and the liveness server's address.
 */
public class ConfigStore {
    private static final String KEY_LICENSE = "license";
    private static final String KEY_MODE = "liveness_mode";

    /** System property naming the liveness server; the real host when unset. */
    public static final String SERVER_PROPERTY = "meglive.api.base";

    public static String getServerUrl() {
        // Read on every call, so setting the property redirects all later requests. Callers append
        // paths such as faceid/v3/sdk/liveness_config, so the value needs a trailing slash.
        return System.getProperty(SERVER_PROPERTY, "https://api.megvii.com/");
    }

    /** Without a context (init never ran) nothing is stored, so nothing is set. */
    public static void setLicense(Context context, String bizToken) {
        if (context != null) {
            PrefsHelper.put(context, KEY_LICENSE, bizToken);
        }
    }

    public static String getLicense(Context context) {
        // Returns "" when no token has been stored.
        return (String) PrefsHelper.get(context, KEY_LICENSE, "");
    }

    public static void setLivenessMode(Context context, int mode) {
        PrefsHelper.put(context, KEY_MODE, mode);
    }

    public static LivenessMode getLivenessMode(Context context) {
        // The stored Integer is unboxed into the mode, with 0 when none was saved.
        return new LivenessMode((Integer) PrefsHelper.get(context, KEY_MODE, 0));
    }
}
