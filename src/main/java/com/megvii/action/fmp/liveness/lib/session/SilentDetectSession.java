/*
 * Wraps a native silent-liveness detector that is reached through a numeric handle. initialize
 * creates the handle and loads three models; after that, startLiveDetect, detect per frame, and
 * stopLiveDetect drive detection. Unlike the action session, start and stop are separate public
 * calls left to the caller. Each method returns early, returns null, or returns "" while the
 * handle is 0. A second initialize returns false until release clears the handle.
 */
package com.megvii.action.fmp.liveness.lib.session;

import com.megvii.action.fmp.liveness.lib.jni.MegFMPLiveDetector;
import com.megvii.action.fmp.liveness.lib.results.SilentResult;

public class SilentDetectSession {

    // Native detector handle; 0 while no handle has been created.
    private long handle = 0;

    private MegFMPLiveDetector detector = new MegFMPLiveDetector();

    /**
     * The motion preset time goes straight to the native create call, and its unit is not set
     * here.
     */
    public boolean initialize(String licence, int silentRotationMode, long motionPresetTime, byte[] firstModel, byte[] secondModel, byte[] thirdModel) {
        if (this.handle != 0) {
            return false;
        }
        this.handle = this.detector.nativeCreateSilentHandle(licence, silentRotationMode, motionPresetTime);
        if (this.handle != 0) {
            return this.detector.nativeLoadSilentModel(this.handle, firstModel, secondModel, thirdModel);
        }
        return false;
    }

    public SilentResult detect(byte[] imagedata, int width, int height, int rotation) {
        SilentResult result = new SilentResult();
        if (this.handle == 0) {
            return null;
        }
        this.detector.nativeSilentLiveDetect(this.handle, imagedata, width, height, rotation);
        int currentStep = this.detector.getSilentCurrentStep(this.handle);
        result.setCurrentStep(currentStep);
        // Step 0 reads the quality error, step 1 reads progress, and step 2 reads the failure
        // type; any other step leaves only the step set.
        if (currentStep == 0) {
            int type = this.detector.getSilentQualityErrorType(this.handle);
            result.setQualityErrorType(type);
        } else if (currentStep == 1) {
            result.setProgress(this.detector.getProgress(this.handle));
        } else if (currentStep == 2) {
            int errorType = this.detector.getSilentDetectFailedType(this.handle);
            result.setDetectFailedType(errorType);
        }
        return result;
    }

    public void startLiveDetect() {
        if (this.handle == 0) {
            return;
        }
        this.detector.nativeStartSilentLiveDetect(this.handle);
    }

    public void stopLiveDetect() {
        if (this.handle == 0) {
            return;
        }
        this.detector.nativeStopSilentLiveDetect(this.handle);
    }

    /**
     * Unlike the action variant, this call also passes frame bytes to the native delta-info call.
     */
    public String getDeltaInfo(String licence, boolean isSuccess, String appPackageName, String rootInfo, byte[] imagedata) {
        if (this.handle == 0) {
            return "";
        }
        return this.detector.getSilentDeltaInfo(this.handle, licence, isSuccess, appPackageName, rootInfo, imagedata);
    }

    public void release() {
        if (this.handle != 0) {
            this.detector.nativeSilentRelease(this.handle);
            // Resetting to 0 allows a fresh initialize and turns the other calls into no-ops.
            this.handle = 0L;
        }
    }
}
