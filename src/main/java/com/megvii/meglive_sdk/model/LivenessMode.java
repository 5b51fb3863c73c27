/*
 * Immutable holder of the mode number; ConfigStore builds it from the stored value, or 0 when none
 * was saved.
 */
package com.megvii.meglive_sdk.model;

/**
 * Detection mode given by the server for a biz token: 1 silent, 2 action, 0 none known.
 */
public class LivenessMode {
    private final int mode;

    public LivenessMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
