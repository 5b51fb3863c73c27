package com.megvii.action.fmp.liveness.lib.jni;

/**
 * Part of the detector stand-ins: the detectors never hand out a handle (the licence is always
 * refused), so any handle a call names is unknown.
 */
final class NoHandle {
    private NoHandle() {
    }

    static IllegalStateException unknown(long handle) {
        return new IllegalStateException("no detector handle " + handle + ": the licence was refused");
    }
}
