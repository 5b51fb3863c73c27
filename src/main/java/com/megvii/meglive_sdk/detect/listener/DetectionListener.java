package com.megvii.meglive_sdk.detect.listener;

/**
 * Listener of a detection run, kept by LivenessManager until the run finishes.
 */
public interface DetectionListener {
}
