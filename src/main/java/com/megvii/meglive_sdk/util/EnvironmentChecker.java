/*
 * Static checks made before detection: whether the device has any camera, whether camera and
 * external-storage write permissions are granted, and a root flag based on an su binary in three
 * system folders.
 */
package com.megvii.meglive_sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.io.File;

/**
 * Checks of the device and the app's permissions before a detection.
 */
public class EnvironmentChecker {

    /** A device with a camera is supported. */
    public static boolean isDeviceSupported(Context context) {
        // The context is unused, and any camera, front or back, counts.
        return Camera.getNumberOfCameras() > 0;
    }

    public static boolean hasCameraPermission(Context context) {
        // checkCallingOrSelfPermission also passes when the app itself holds the permission.
        return context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** "1" when an su binary is present, else "0"; the detectors add it to the result. */
    public static String getRootInfo() {
        // Only these three folders are checked, and the loop stops at the first su it finds.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) {
                return "1";
            }
        }
        return "0";
    }
}
