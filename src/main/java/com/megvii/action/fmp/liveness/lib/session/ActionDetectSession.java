/*
 * Wraps a native action-liveness detector that is reached through a numeric handle. initialize
 * creates the handle and loads three model buffers into it; detect feeds one frame and copies the
 * fields that match the reported step into an ActionResult; getDeltaInfo asks the detector for a
 * string tied to the handle; release frees it. The handle is the only shared state. While it is 0,
 * detect returns null and getDeltaInfo returns "". While it is set, initialize refuses to run
 * again, so call release before initializing a second time.
 */
package com.megvii.action.fmp.liveness.lib.session;

import com.megvii.action.fmp.liveness.lib.jni.MegActionLiveDetector;
import com.megvii.action.fmp.liveness.lib.results.ActionResult;

public class ActionDetectSession {

    // Native detector handle; 0 while no handle has been created.
    private long handle = 0;

    private MegActionLiveDetector detector = new MegActionLiveDetector();

    public boolean initialize(String licence, int actionRotationMode, int actionQueueSize, int[] actionArray, byte[] firstModel, byte[] secondModel, byte[] thirdModel) {
        if (this.handle != 0) {
            return false;
        }
        // The first argument is true when the action list length differs from the queue size, e.g.
        // three actions with a queue size of 4 passes true.
        this.handle = this.detector.nativeCreateActionHandle(actionArray.length != actionQueueSize, actionRotationMode, actionQueueSize, licence, actionArray);
        if (this.handle != 0) {
            return this.detector.nativeLoadActionModel(this.handle, firstModel, secondModel, thirdModel);
        }
        return false;
    }

    public ActionResult detect(byte[] imagedata, int width, int height, int rotation) {
        ActionResult result = new ActionResult();
        if (this.handle == 0) {
            return null;
        }
        // Each frame is wrapped in its own start and stop calls, so callers never start or stop
        // detection themselves.
        this.detector.nativeStartActionLiveDetect(this.handle);
        this.detector.nativeActionLiveDetect(this.handle, imagedata, width, height, rotation);
        this.detector.nativeStopActionLiveDetect(this.handle);
        int currentStep = this.detector.getActionCurrentStep(this.handle);
        result.setCurrentStep(currentStep);
        // Step 0 fills the quality error, step 1 the action progress fields, and step 2 the
        // failure type; any other step returns a result with only the step set.
        if (currentStep == 0) {
            int type = this.detector.getActionQualityErrorType(this.handle);
            result.setQualityErrorType(type);
        } else if (currentStep == 1) {
            int index = this.detector.getCurrentActionIndex(this.handle);
            result.setCurrentActionIndex(index);
            int action = this.detector.getSelectedAction(this.handle);
            result.setSelectedAction(action);
            result.setActionTimeout(this.detector.getActionTimeout(this.handle));
            result.setDetectTime(this.detector.getDetectTime(this.handle));
            result.setActionCount(this.detector.getActionCount(this.handle));
        } else if (currentStep == 2) {
            int errorType = this.detector.getActionDetectFailedType(this.handle);
            result.setDetectFailedType(errorType);
        }
        return result;
    }

    public String getDeltaInfo(String licence, boolean issuccess, String appPackageName, String rootinfo) {
        if (this.handle == 0) {
            return "";
        }
        return this.detector.getActionDeltaInfo(this.handle, licence, issuccess, appPackageName, rootinfo);
    }

    public void release() {
        if (this.handle != 0) {
            this.detector.nativeActionRelease(this.handle);
            // Zeroing the handle lets initialize run again and makes later calls return early.
            this.handle = 0L;
        }
    }
}
