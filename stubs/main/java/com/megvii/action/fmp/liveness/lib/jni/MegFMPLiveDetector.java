package com.megvii.action.fmp.liveness.lib.jni;

/**
 * Stand-in for the silent liveness detector, native in the real SDK. Creating a handle checks the
 * SDK licence, which only the native library can verify; this stand-in holds no key, so it refuses
 * every licence and hands out no handle (0). Every other call names a handle, and none exists.
 */
public class MegFMPLiveDetector {

    public long nativeCreateSilentHandle(String licence, int rotationMode, long motionPresetTime) {
        return 0;
    }

    public boolean nativeLoadSilentModel(long handle, byte[] firstModel, byte[] secondModel, byte[] thirdModel) {
        throw NoHandle.unknown(handle);
    }

    public void nativeSilentLiveDetect(long handle, byte[] imageData, int width, int height, int rotation) {
        throw NoHandle.unknown(handle);
    }

    public int getSilentCurrentStep(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getSilentQualityErrorType(long handle) {
        throw NoHandle.unknown(handle);
    }

    public float getProgress(long handle) {
        throw NoHandle.unknown(handle);
    }

    public int getSilentDetectFailedType(long handle) {
        throw NoHandle.unknown(handle);
    }

    public void nativeStartSilentLiveDetect(long handle) {
        throw NoHandle.unknown(handle);
    }

    public void nativeStopSilentLiveDetect(long handle) {
        throw NoHandle.unknown(handle);
    }

    public String getSilentDeltaInfo(long handle, String licence, boolean isSuccess, String appPackageName, String rootInfo, byte[] imageData) {
        throw NoHandle.unknown(handle);
    }

    public void nativeSilentRelease(long handle) {
        throw NoHandle.unknown(handle);
    }
}
