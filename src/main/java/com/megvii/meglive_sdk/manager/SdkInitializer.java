/*
 * Finishes SDK init off the main thread. initialize reads the stored biz token, and a worker
 * thread posts it with the package name and SDK version to the liveness_config path. On a
 * successful answer the worker stores the licence under that token and saves the detection mode.
 * The outcome, SUCCESS or an error code, is always posted to the main looper and handed to
 * LivenessManager.notifyError. getInstance must have been given a context, and the biz token
 * stored through ConfigStore, before initialize runs.
 */
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.megvii.apo.net.HttpClient;
import com.megvii.meglive_sdk.util.ConfigStore;
import com.megvii.meglive_sdk.util.ErrorCode;
import com.megvii.meglive_sdk.util.LicenseLoader;

import org.json.JSONObject;

/**
 * Second part of init: asks the liveness server for the detection mode and the licence of the
 * stored biz token, stores them and reports the end of init on the main thread.
 */
public class SdkInitializer {
    private static SdkInitializer instance;

    private Context context;

    private SdkInitializer() {
    }

    /** The one instance, working with the application context it was last given. */
    public static synchronized SdkInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new SdkInitializer();
        }
        // Keeps the application context so the singleton holds no screen.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void initialize() {
        // Read on the calling thread before the worker starts, so the request uses the token
        // stored at the time of the call.
        final String bizToken = ConfigStore.getLicense(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ErrorCode result = requestConfig(bizToken);
                // The result, success included, is handed over on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LivenessManager.getInstance().notifyError(result);
                    }
                });
            }
        }).start();
    }

    private ErrorCode requestConfig(String bizToken) {
        String answer;
        HttpClient client = new HttpClient(context);
        try {
            JSONObject body = new JSONObject();
            body.put("biz_token", bizToken);
            body.put("package", context.getPackageName());
            body.put("sdk_version", LivenessManager.getInstance().getVersion());
            answer = client.post(ConfigStore.getServerUrl() + "faceid/v3/sdk/liveness_config", body.toString(), null, null);
        } catch (Exception e) {
            return ErrorCode.NETWORK_ERROR;
        }
        // An empty answer, or one the client does not count as success, is an authentication
        // failure.
        if (answer == null || !client.isSuccess(answer)) {
            return ErrorCode.AUTHENTICATION_FAIL;
        }
        try {
            JSONObject data = new JSONObject(answer).getJSONObject("data");
            // The licence is saved before the mode is read, so an answer without a mode still
            // leaves a licence stored. A missing data, licence or mode field throws and is
            // reported as AUTHENTICATION_FAIL.
            new LicenseLoader(context).save(bizToken, data.getString("licence"));
            ConfigStore.setLivenessMode(context, data.getInt("mode"));
            return ErrorCode.SUCCESS;
        } catch (Exception e) {
            return ErrorCode.AUTHENTICATION_FAIL;
        }
    }
}
