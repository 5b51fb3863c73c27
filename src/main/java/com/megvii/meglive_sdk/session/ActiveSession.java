/*
 * CameraDetectActivity sets this in onCreate, and the owning screen clears it in onDestroy.
 */
package com.megvii.meglive_sdk.session;

import android.app.Activity;

/**
 * The detection screen of the run in progress; null when no run is going on.
 */
public class ActiveSession {
    public static Activity instance;
}
