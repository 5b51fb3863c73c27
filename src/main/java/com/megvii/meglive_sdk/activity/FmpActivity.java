/*
 * Runs silent liveness on the shared camera screen. The session is set up with a 1500 ms hold time
 * and the face, quality and silent models, and detection starts at once. Each frame's step then
 * shows a prompt and progress, ends the run on failure, or stops detection and succeeds with delta
 * info built from the passing frame.
 */
package com.megvii.meglive_sdk.activity;

import android.widget.ProgressBar;

import com.megvii.action.fmp.liveness.lib.results.SilentResult;
import com.megvii.action.fmp.liveness.lib.session.SilentDetectSession;
import com.megvii.meglive_sdk.util.EnvironmentChecker;
import com.megvii.meglive_sdk.util.ErrorCode;
import com.megvii.meglive_sdk.util.ResourceReader;

import cn.zaldarix.app.R;

/**
 * Silent liveness: the user holds still in front of the camera while the progress fills.
 */
public class FmpActivity extends CameraDetectActivity {
    /** Time the face must be held still, in ms. */
    private static final long MOTION_PRESET_TIME = 1500;

    private SilentDetectSession session = new SilentDetectSession();

    @Override
    protected int getLayoutId() {
        return R.layout.liveness_activity_fmp;
    }

    @Override
    protected boolean initSession(String licence) {
        boolean ready = session.initialize(licence, 0, MOTION_PRESET_TIME,
                ResourceReader.readRawResource(this, R.raw.liveness_model_face),
                ResourceReader.readRawResource(this, R.raw.liveness_model_quality),
                ResourceReader.readRawResource(this, R.raw.liveness_model_silent));
        if (ready) {
            // Live detection is started only after a successful init, so the first frames reach a
            // running session.
            session.startLiveDetect();
        }
        return ready;
    }

    @Override
    protected void detect(byte[] frame, int width, int height) {
        SilentResult result = session.detect(frame, width, height, 0);
        if (result == null) {
            return;
        }
        switch (result.getCurrentStep()) {
            case 0:
                tipView.setText(R.string.liveness_tip_face);
                break;
            case 1:
                tipView.setText(R.string.liveness_tip_still);
                ((ProgressBar) findViewById(R.id.liveness_progress)).setProgress((int) (result.getProgress() * 100));
                break;
            case 2:
                end(ErrorCode.LIVENESS_FAILURE, null);
                break;
            // Every step above 2 counts as passed. Detection is stopped before the delta info is
            // built, and the passing frame goes into that info.
            default:
                session.stopLiveDetect();
                succeed(session.getDeltaInfo(licence, true, getPackageName(), EnvironmentChecker.getRootInfo(), frame));
                break;
        }
    }

    @Override
    protected void releaseSession() {
        session.release();
    }
}
