package com.megvii.meglive_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.megvii.apo.net.HttpClient;
import com.megvii.meglive_sdk.activity.ActionLivenessActivity;
import com.megvii.meglive_sdk.activity.FmpActivity;
import com.megvii.meglive_sdk.callback.FaceLiveListener;
import com.megvii.meglive_sdk.callback.LivenessCallback;
import com.megvii.meglive_sdk.manager.LivenessManager;
import com.megvii.meglive_sdk.session.ActiveSession;
import com.megvii.meglive_sdk.util.ConfigStore;
import com.megvii.meglive_sdk.util.ErrorCode;
import com.megvii.meglive_sdk.util.SessionHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zaldarix.app.activity.http.RequestSigner;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LivenessManagerTest {
    private StubServer server;
    private Application app;
    private Thread.UncaughtExceptionHandler savedHandler;
    private final Events events = new Events();

    /** Records every callback the SDK makes, in order. */
    public static class Events implements LivenessCallback, FaceLiveListener {
        public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onStart() {
            list.add("start");
        }

        @Override
        public void onError(String token, int code, String message) {
            list.add("init " + code + " " + message);
        }

        @Override
        public void onDetectFinish(String token, int code, String message, String data) {
            list.add("finish " + code + " " + message);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        server.face.addKey("app-key", "app-secret");
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    private String bizToken(String livenessType) throws Exception {
        return bizToken(server, app, livenessType);
    }

    /** A biz token from the face API, asked for with a request signed with the key set up. */
    public static String bizToken(StubServer server, Application app, String livenessType) throws Exception {
        long now = System.currentTimeMillis();
        String sign = RequestSigner.sign("app-key", "app-secret", now / 1000, (now + 360 * 1000) / 1000);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String answer = new HttpClient(app).post(server.baseUrl + "faceid/v3/sdk/get_biz_token",
                "sign=" + URLEncoder.encode(sign, "UTF-8") + "&sign_version=hmac_sha1&liveness_type=" + livenessType, headers, null);
        return new JSONObject(answer).getString("biz_token");
    }

    private void awaitEvents(int count) throws InterruptedException {
        awaitEvents(events, count);
    }

    public static void awaitEvents(Events events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.list.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void init(String token) throws InterruptedException {
        LivenessManager.getInstance().init(app, token, events);
        awaitEvents(2);
    }

    @Test
    public void initAsksTheServerForTheTokensModeAndLicence() throws Exception {
        init(bizToken("still"));
        assertEquals(Arrays.asList("start", "init 1000 SUCCESS"), events.list);
        assertEquals(1, ConfigStore.getLivenessMode(app).getMode());
    }

    @Test
    public void initRefusesAnEmptyTokenAndReportsAnUnknownOne() throws Exception {
        init("");
        assertEquals(Arrays.asList("init 1001 ILLEGAL_PARAMETER"), events.list);
        events.list.clear();
        init("0123456789abcdef");
        assertEquals(Arrays.asList("start", "init 1002 AUTHENTICATION_FAIL"), events.list);
    }

    @Test
    public void initReportsTheEndOnce() throws Exception {
        init(bizToken("still"));
        LivenessManager.getInstance().notifyError(ErrorCode.NETWORK_ERROR);
        assertEquals(Arrays.asList("start", "init 1000 SUCCESS"), events.list);
    }

    @Test
    public void startWithoutCameraPermissionEndsThroughTheListenerOnce() throws Exception {
        init(bizToken("still"));
        LivenessManager.getInstance().start(events);
        LivenessManager.getInstance().finish(ErrorCode.SUCCESS, "late");
        assertEquals("finish 1005 NO_CAMERA_PERMISSION", events.list.get(2));
        assertEquals(3, events.list.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startOpensTheSilentScreenWhoseLicenceIsRefused() throws Exception {
        String token = bizToken("still");
        init(token);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LivenessManager.getInstance().start(events);
        assertTrue(SessionHolder.getLicense().contains(token));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FmpActivity.class.getName(), intent.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(FmpActivity.class, intent).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("start", "init 1000 SUCCESS", "finish 1007 LICENSE_ERROR"), events.list);
        assertNull(SessionHolder.getLicense());
        assertNull(ActiveSession.instance);
        assertEquals("", ConfigStore.getLicense(app));
    }

    @Test
    public void anActionTokenOpensTheActionScreen() throws Exception {
        init(bizToken("meglive"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LivenessManager.getInstance().start(events);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionLivenessActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ActionLivenessActivity.class, intent).setup().get().isFinishing());
        assertEquals("finish 1007 LICENSE_ERROR", events.list.get(2));
    }
}
