/*
 * nativeCreateActionHandle ignores all its arguments and returns 0; each other method ignores its
 * other arguments and throws the exception NoHandle.unknown returns for the handle, whatever its
 * value.
 */
package com.megvii.action.fmp.liveness.lib.jni;

/**
 * Stand-in for the action liveness detector, native in the real SDK. Creating a handle checks the
 * SDK licence, which only the native library can verify; this stand-in holds no key, so it refuses
 * every licence and hands out no handle (0). Every other call names a handle, and none exists.
 */
public class MegActionLiveDetector {

    public long nativeCreateActionHandle(boolean randomActions, int rotationMode, int actionQueueSize, String licence, int[] actions) {
        return 0;
    }

    public boolean nativeLoadActionModel(long handle, byte[] firstModel, byte[] secondModel, byte[] thirdModel) {
        throw NoHandle.unknown(handle);
    }

    public void nativeStartActionLiveDetect(long handle) {
        throw NoHandle.unknown(handle);
    }

    public void nativeActionLiveDetect(long handle, byte[] imageData, int width, int height, int rotation) {
        throw NoHandle.unknown(handle);
    }

    public void nativeStopActionLiveDetect(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getActionCurrentStep(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getActionQualityErrorType(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getCurrentActionIndex(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getSelectedAction(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getActionTimeout(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getDetectTime(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getActionCount(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getActionDetectFailedType(long handle) {
        throw NoHandle.unknown(handle);
    }

    public String getActionDeltaInfo(long handle, String licence, boolean isSuccess, String appPackageName, String rootInfo) {
        throw NoHandle.unknown(handle);
    }

    public void nativeActionRelease(long handle) {
        throw NoHandle.unknown(handle);
    }
}
