/*
 * Static holder of the current run's licence, read by CameraDetectActivity.onCreate; it is null
 * before setLicense and after clear.
 */
package com.megvii.meglive_sdk.util;

/**
 * The licence of the detection run in progress, read by the detection screens.
 */
public class SessionHolder {
    private static String license;

    public static void setLicense(String value) {
        license = value;
    }

    public static String getLicense() {
        return license;
    }

    public static void clear() {
        license = null;
    }
}
