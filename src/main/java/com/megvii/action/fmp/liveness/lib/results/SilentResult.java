/*
 * One frame's silent-detection outcome. The detector sets the fields, and FmpActivity reads the
 * step and progress to update its prompt and progress bar or to end the run.
 */
package com.megvii.action.fmp.liveness.lib.results;

/**
 * One frame's result of silent detection. Steps: 0 face quality not met (see the quality error
 * type), 1 detecting (see the progress), 2 failed (see the failed type), 3 passed.
 */
public class SilentResult {
    private int currentStep;
    private int qualityErrorType;
    /**
     * FmpActivity multiplies it by 100 for the bar, so 0.42 shows as 42.
     */
    private float progress;
    private int detectFailedType;

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public void setQualityErrorType(int qualityErrorType) {
        this.qualityErrorType = qualityErrorType;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setDetectFailedType(int detectFailedType) {
        this.detectFailedType = detectFailedType;
    }
}
