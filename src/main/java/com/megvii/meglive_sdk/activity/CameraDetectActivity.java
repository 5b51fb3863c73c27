/*
 * Base of both detection screens, holding the flow they share. onCreate claims ActiveSession,
 * reads the run's licence from SessionHolder and lets the subclass initialise its session, and
 * only then listens for the preview surface. surfaceCreated opens the front camera, or camera 0,
 * works out the rotation and starts the preview. Each frame is turned upright and passed to
 * detect, with its sides swapped after a quarter turn. end releases the camera, reports through
 * LivenessManager and closes the screen, but only for the screen that still owns ActiveSession.
 */
package com.megvii.meglive_sdk.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.megvii.action.fmp.liveness.lib.json.JsonCodec;
import com.megvii.meglive_sdk.manager.LivenessManager;
import com.megvii.meglive_sdk.session.ActiveSession;
import com.megvii.meglive_sdk.util.ConfigStore;
import com.megvii.meglive_sdk.util.DeviceModels;
import com.megvii.meglive_sdk.util.ErrorCode;
import com.megvii.meglive_sdk.util.ImageRotator;
import com.megvii.meglive_sdk.util.SessionHolder;

import org.json.JSONException;
import org.json.JSONObject;

import cn.zaldarix.app.R;

/**
 * The part both detection screens share: the session is initialised with the run's licence (a
 * refused licence ends the run), then the front camera's preview frames are turned upright and
 * handed to the session; the run ends through LivenessManager.finish.
 */
public abstract class CameraDetectActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, View.OnClickListener {

    /**
     * Set in onCreate before initSession runs, so subclasses can write to it from detect.
     */
    protected TextView tipView;
    /**
     * Copied from SessionHolder in onCreate; subclasses pass it to getDeltaInfo on success.
     */
    protected String licence;
    private Camera camera;
    /**
     * Preview width and height as the camera delivers them, before rotation.
     */
    private int width;
    private int height;
    /**
     * Degrees a frame is turned to stand upright: the sensor orientation, flipped by 180 on two
     * models.
     */
    private int rotation;

    protected abstract int getLayoutId();

    /** Initialises the session with the licence and the models; false when refused. */
    protected abstract boolean initSession(String licence);

    /** Detects on an upright frame and shows the step; ends the run on its last step. */
    protected abstract void detect(byte[] frame, int width, int height);

    /**
     * onDestroy calls this after the camera is released, so no frame reaches a released session.
     */
    protected abstract void releaseSession();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        tipView = (TextView) findViewById(R.id.liveness_tip);
        findViewById(R.id.liveness_close).setOnClickListener(this);
        // Claimed before anything can call end, because end and onPreviewFrame act only for the
        // screen registered here.
        ActiveSession.instance = this;
        licence = SessionHolder.getLicense();
        // A refused licence ends the run before the surface callback is added, so the camera is
        // never opened.
        if (!initSession(licence)) {
            end(ErrorCode.LICENSE_ERROR, null);
            return;
        }
        ((SurfaceView) findViewById(R.id.liveness_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stays 0 when no front-facing camera is found.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        // Read again for the chosen id, because when no camera faces front the loop leaves info
        // holding the last camera it checked.
        Camera.getCameraInfo(id, info);
        rotation = info.orientation;
        // These two models mount the front sensor upside down from what they report.
        if (DeviceModels.isVivoX7() || DeviceModels.isVivoX9Plus()) {
            // Example: a reported 270 becomes 90; the modulo keeps the result between 0 and 359.
            rotation = (rotation + 180) % 360;
        }
        try {
            camera = Camera.open(id);
            // The camera's current preview size is used as it is for every frame.
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            end(ErrorCode.NO_CAMERA_PERMISSION, null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera goes with its surface; surfaceCreated opens it again if a new surface comes.
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that still arrive for a screen no longer owning the run are dropped.
        if (ActiveSession.instance != this) {
            return;
        }
        byte[] frame = ImageRotator.rotate(data, width, height, rotation);
        // At 90 or 270 degrees the image is a quarter turn, so its sides swap: a 640x480 preview
        // at 270 is detected as 480x640.
        boolean turned = rotation == 90 || rotation == 270;
        detect(frame, turned ? height : width, turned ? width : height);
    }

    /** Ends the run with success and the delta info encoded. */
    protected void succeed(String delta) {
        JSONObject json = new JSONObject();
        try {
            // The biz token stored at init goes with the delta; a JSON error is only printed,
            // leaving the object partly filled.
            json.put("biz_token", ConfigStore.getLicense(this));
            json.put("delta", delta);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        end(ErrorCode.SUCCESS, JsonCodec.encode(json));
    }

    protected void end(ErrorCode error, String data) {
        // A screen that ActiveSession no longer points to cannot end the current run.
        if (ActiveSession.instance != this) {
            return;
        }
        // The camera stops before the result is reported, so no further frames reach detect.
        releaseCamera();
        LivenessManager.getInstance().finish(error, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        end(ErrorCode.USER_CANCEL, null);
    }

    @Override
    public void onBackPressed() {
        end(ErrorCode.USER_CANCEL, null);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        releaseSession();
        // Cleared only while this screen owns it, so destroying an older screen does not drop a
        // newer screen's run.
        if (ActiveSession.instance == this) {
            ActiveSession.instance = null;
        }
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
