/*
 * Runs action liveness on the shared camera screen. The session is set up with three actions drawn
 * from four codes and with the face, quality and action models. Each upright frame's step then
 * chooses a prompt, a failure end, or success with the session's delta info.
 */
package com.megvii.meglive_sdk.activity;

import com.megvii.action.fmp.liveness.lib.results.ActionResult;
import com.megvii.action.fmp.liveness.lib.session.ActionDetectSession;
import com.megvii.meglive_sdk.util.EnvironmentChecker;
import com.megvii.meglive_sdk.util.ErrorCode;
import com.megvii.meglive_sdk.util.ResourceReader;

import cn.zaldarix.app.R;

/**
 * Action liveness: the user does the actions the detector picks (blink, open mouth, nod, shake).
 */
public class ActionLivenessActivity extends CameraDetectActivity {
    /** Actions to pick from: 1 blink, 2 open mouth, 3 nod, 4 shake the head. */
    private static final int[] ACTIONS = {1, 2, 3, 4};
    /**
     * Number of actions asked in one run, shown as the total in the prompt.
     */
    private static final int ACTION_COUNT = 3;

    private ActionDetectSession session = new ActionDetectSession();

    @Override
    protected int getLayoutId() {
        return R.layout.liveness_activity_action;
    }

    @Override
    protected boolean initSession(String licence) {
        // The session's verdict is returned, so a refused licence makes the base class end with
        // LICENSE_ERROR before the camera opens.
        return session.initialize(licence, 0, ACTION_COUNT, ACTIONS,
                ResourceReader.readRawResource(this, R.raw.liveness_model_face),
                ResourceReader.readRawResource(this, R.raw.liveness_model_quality),
                ResourceReader.readRawResource(this, R.raw.liveness_model_action));
    }

    @Override
    protected void detect(byte[] frame, int width, int height) {
        ActionResult result = session.detect(frame, width, height, 0);
        // A null result leaves the screen unchanged for this frame.
        if (result == null) {
            return;
        }
        switch (result.getCurrentStep()) {
            case 0:
                tipView.setText(R.string.liveness_tip_face);
                break;
            case 1:
                String[] names = getResources().getStringArray(R.array.liveness_actions);
                // Example: index 0, count 3 and action 2 show as action 1 of 3 with names[1]. The
                // modulo keeps any code in range, so code 0 wraps to the last name.
                tipView.setText(getString(R.string.liveness_tip_action, result.getCurrentActionIndex() + 1,
                        result.getActionCount(), names[(result.getSelectedAction() - 1 + names.length) % names.length]));
                break;
            case 2:
                end(ErrorCode.LIVENESS_FAILURE, null);
                break;
            // Every step above 2 counts as passed, and the delta info is built from the run's
            // licence and the root flag.
            default:
                succeed(session.getDeltaInfo(licence, true, getPackageName(), EnvironmentChecker.getRootInfo()));
                break;
        }
    }

    @Override
    protected void releaseSession() {
        session.release();
    }
}
