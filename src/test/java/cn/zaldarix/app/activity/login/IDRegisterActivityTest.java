package cn.zaldarix.app.activity.login;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.megvii.action.fmp.liveness.lib.json.JsonCodec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.HomeActivity;
import cn.zaldarix.app.views.PickerView;
import feezu.wcz_lib.utils.PrefsUtil;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IDRegisterActivityTest {
    private static final String NUMBER = "110101199001011234";
    private StubServer server;
    private IDRegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.users.reset();
        server.face.addKey("test-key", "test-secret");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("0");
        camera();
    }

    /** The device's front camera, which the liveness SDK looks for. */
    static void camera() {
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
    }

    private static void login(String faceSwitch) {
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("login_user", "{\"id\":\"u1\",\"faceSwitch\":\"" + faceSwitch + "\"}").commit();
    }

    /**
     * The face API credentials in the code are hidden (empty), so its sign is refused; tests begin
     * behind them by putting a sign made with a key the stub server holds into the named field.
     */
    static void sign(Object screen, String field) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(screen, cn.zaldarix.app.activity.http.RequestSigner.sign("test-key", "test-secret", now, now + 360));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static String picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Starts the screen with the extras ("key", value, ...) and waits for the recognition count. */
    private void start(Object... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDRegisterActivity.class);
        intent.putExtra("userId", "u1");
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        activity = Robolectric.buildActivity(IDRegisterActivity.class, intent).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the scanner: the view opens it, and it answers with the result code and extras. */
    private void scan(int opener, int resultCode, String recog, String path) {
        click(opener);
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, resultCode,
                new Intent().putExtra("recogResult", recog).putExtra("fullPagePath", path));
    }

    private void scanId(String name, String number, String path) {
        scan(R.id.tv_idcard_show_example, 1, name + ",M,Han,1990-01-01,Beijing,公民身份号码:" + number, path);
    }

    private static String license(String type, String expiry) {
        return NUMBER + ",Zhang San,M,CN,Beijing,1990-01-01," + type + ",2010-01-01,x,有效截止日期:" + expiry;
    }

    /** ID card, next, licence: the registration (picType 0) up to its last button. */
    private void toLicense(String name, String number, String idPath, String type, String expiry) throws Exception {
        start("isComefromRegist", true);
        scanId(name, number, idPath);
        click(R.id.btn_idcard_next);
        scan(R.id.tv_license_show_example, 2, license(type, expiry), picture("license.png"));
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void registrationWithoutFaceUploadsIdAndLicense() throws Exception {
        start("isComefromRegist", true);
        scanId("Zhang San", NUMBER, picture("id.png"));
        assertEquals("Zhang San", text(R.id.et_idcard_name));
        assertEquals(NUMBER, text(R.id.et_idcard_number));
        assertEquals(View.VISIBLE, view(R.id.ll_idcard_area2).getVisibility());
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress3_1));

        click(R.id.btn_idcard_next);
        assertEquals(View.GONE, view(R.id.in_id).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.in_license).getVisibility());

        scan(R.id.tv_license_show_example, 2, license("C1", "2030-06-30"), picture("license.png"));
        assertEquals("C1", text(R.id.tv_license_model));
        assertEquals("2030-06-30", text(R.id.tv_license_data));
        assertTrue(((ImageView) view(R.id.iv_license_re)).getDrawable() != null);

        // the class picker: choose, confirm; the date picker follows and sets the expiry
        click(R.id.rl_license_touch1);
        Dialog picker = ShadowDialog.getLatestDialog();
        PickerView wheel = picker.findViewById(R.id.pv_station_list);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 20, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 20, 0));
        picker.findViewById(R.id.tv_sure1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, text(R.id.tv_license_data));

        click(R.id.btn_license_next);
        waitFor(() -> server.users.submissions.size() == 1);
        Map<String, Object> sent = server.users.submissions.get(0);
        assertEquals(NUMBER, sent.get("credentials"));
        assertEquals("Zhang San", sent.get("userName"));
        assertEquals("Beijing", sent.get("householdAddress"));
        assertEquals("Han", sent.get("nation"));
        assertEquals("1990-01-01", sent.get("birthday"));
        assertEquals(today, sent.get("effective"));
        assertTrue(((Map<?, ?>) sent.get("files")).size() == 1);
        assertEquals("2", server.users.user.get("userStatus"));
        assertEquals("0", server.users.user.get("driverStatus"));
        waitFor(() -> activity.isFinishing());
    }

    /** Face switch on: the licence step asks for a biz token and inits the liveness SDK. */
    private String toLiveness() throws Exception {
        login("1");
        toLicense("Zhang San", NUMBER, picture("id.png"), "", "2030-06-30");
        sign(activity, "faceSignature");
        int issued = server.face.bizTokens.size();
        click(R.id.btn_license_next);
        waitFor(() -> server.face.bizTokens.size() == issued + 1);
        // init ends with 1000 and starts the detection, whose licence check refuses it
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().startsWith("com.megvii.meglive_sdk.activity");
        });
        assertTrue(server.users.submissions.isEmpty());
        return new ArrayList<>(server.face.bizTokens.keySet()).get(issued);
    }

    private static String data(String token, String delta) throws Exception {
        return JsonCodec.encode(new JSONObject().put("biz_token", token).put("delta", delta));
    }

    @Test
    public void faceSuccessVerifiesAndSubmits() throws Exception {
        String token = toLiveness();
        activity.onDetectFinish(token, 1000, "SUCCESS", data(token, "frames"));
        waitFor(() -> server.users.submissions.size() == 1);
        assertEquals("1", server.users.submissions.get(0).get("idStatus"));
        waitFor(() -> server.users.recognitions.size() == 1);
        assertEquals("1000SUCCESS", server.users.recognitions.get(0).get("memo"));
        assertEquals(NUMBER, server.users.recognitions.get(0).get("credentials"));
    }

    @Test
    public void faceNotFoundStillSubmitsOtherFailuresDoNot() throws Exception {
        String token = toLiveness();
        activity.onDetectFinish(token, 1000, "SUCCESS", data(token, ""));
        waitFor(() -> server.users.submissions.size() == 1);
        assertEquals("0", server.users.submissions.get(0).get("idStatus"));

        activity.onDetectFinish("not-issued", 1000, "SUCCESS", data(token, "frames"));
        waitFor(() -> "人脸识别失败".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() > 2);
        activity.onDetectFinish(token, 1007, "LICENSE_ERROR", null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.users.submissions.size());
    }

    @Test
    public void noRecognitionLeftStopsTheFaceStep() throws Exception {
        server.users.dailyRecognitions = 0;
        login("1");
        toLicense("Zhang San", NUMBER, picture("id.png"), "", "2030-06-30");
        int issued = server.face.bizTokens.size();
        click(R.id.btn_license_next);
        assertEquals("今日可识别次数已用完，请您明日再试。", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(issued, server.face.bizTokens.size());
    }

    private void assertStopped(String toast) throws Exception {
        click(R.id.btn_license_next);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.users.submissions.isEmpty());
    }

    @Test
    public void fieldChecksStopTheUpload() throws Exception {
        toLicense("", NUMBER, picture("id.png"), "", "2030-06-30");
        assertStopped("姓名不能为空！");
        toLicense("Zhang San", "", picture("id.png"), "", "2030-06-30");
        ((EditText) view(R.id.et_idcard_number)).setText("");
        assertStopped("身份证号码不能为空！");
        toLicense("Zhang San", NUMBER, "/no/such/id.png", "", "2030-06-30");
        assertStopped("身份证图片不存在或者已被删除，请重新扫描！");
        toLicense("Zhang San", NUMBER, picture("id.png"), "", "");
        assertStopped("请选择驾照到期日期！");
        toLicense("Zhang San", NUMBER, picture("id.png"), "", "2020-01-01");
        assertStopped("驾照到期日期不能小于当前日期！");
    }
}
