/*
 * Holds one frame's action-detection outcome in plain settable fields. The detector fills them,
 * and ActionLivenessActivity reads the step, action index, action count and selected action to
 * choose a prompt or end the run.
 */
package com.megvii.action.fmp.liveness.lib.results;

/**
 * One frame's result of action detection. Steps: 0 face quality not met, 1 an action is asked
 * (the selected action, its index among the action count, timeout and time so far), 2 failed
 * (see the failed type), 3 passed.
 */
public class ActionResult {
    /**
     * Values 0 to 3 as the class comment lists them; ActionLivenessActivity handles every value
     * above 2 as passed.
     */
    private int currentStep;
    private int qualityErrorType;
    /**
     * Zero-based: the prompt shows index + 1, so index 0 with a count of 3 reads as action 1 of 3.
     */
    private int currentActionIndex;
    /**
     * One of the action codes that ActionLivenessActivity passed in, 1 to 4; the screen maps code
     * 1 to the first name in its string array.
     */
    private int selectedAction;
    private int actionTimeout;
    private int detectTime;
    /**
     * Shown as the total in the prompt; ActionLivenessActivity asks for 3.
     */
    private int actionCount;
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

    public int getCurrentActionIndex() {
        return currentActionIndex;
    }

    public void setCurrentActionIndex(int currentActionIndex) {
        this.currentActionIndex = currentActionIndex;
    }

    public int getSelectedAction() {
        return selectedAction;
    }

    public void setSelectedAction(int selectedAction) {
        this.selectedAction = selectedAction;
    }

    public void setActionTimeout(int actionTimeout) {
        this.actionTimeout = actionTimeout;
    }

    public void setDetectTime(int detectTime) {
        this.detectTime = detectTime;
    }

    public int getActionCount() {
        return actionCount;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void setDetectFailedType(int detectFailedType) {
        this.detectFailedType = detectFailedType;
    }
}
