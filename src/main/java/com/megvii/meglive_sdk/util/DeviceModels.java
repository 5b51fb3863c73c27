/*
 * Checks Build.MODEL against two exact, case-sensitive model names.
 */
package com.megvii.meglive_sdk.util;

import android.os.Build;

/**
 * @description: 设备机型工具类
 */
public class DeviceModels {
    public static boolean isVivoX7() {
        return Build.MODEL.equals("vivo X7");
    }

    public static boolean isVivoX9Plus() {
        return Build.MODEL.equals("vivo X9Plus");
    }
}
