/*
 * Exercises the identity and driving licence registration screen end to end against a stub server.
 * The scanner is played by answering its started intent with a comma-separated recognition string
 * and an image path, pickers and dialogs are driven through their own views, and uploads are
 * checked in the server's submission list and user record. A face switch stored with the logged-in
 * user decides whether the licence step first obtains a biz token and starts the liveness
 * detection before submitting. The camera, signing, picture and polling helpers are public static
 * so other tests can reuse them. The main looper is idled by hand because network answers arrive
 * asynchronously.
 */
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IDRegisterActivityTest {
    /**
     * One eighteen-character number serves both as the ID scan's number and as the first field of
     * every licence scan, so the two always agree.
     */
    private static final String NUMBER = "110101199001011234";
    private StubServer server;
    private IDRegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Clears the stub's user data so each test counts submissions from zero and can read
        // submissions.get(0).
        server.users.reset();
        // The same key pair sign() uses, so a signature made in the test is accepted by the stub
        // face API.
        server.face.addKey("test-key", "test-secret");
        Application app = RuntimeEnvironment.getApplication();
        // Camera and storage are granted up front so the screen never waits on a runtime
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Face switch off by default; toLiveness and the last field-check case log in again with
        // "1".
        login("0");
        camera();
    }

    /** The device's front camera, which the liveness SDK looks for. */
    public static void camera() {
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
    }

    private static void login(String faceSwitch) {
        // commit() writes synchronously, so the screen started afterwards reads this user JSON
        // with its faceSwitch value.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("login_user", "{\"id\":\"u1\",\"faceSwitch\":\"" + faceSwitch + "\"}").commit();
    }

    /** The face API key in the code is hidden, so its sign is refused: tests put in a valid one. */
    public static void sign(Object screen, String field) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Sets a private field on the screen, then its companion field named with the suffix
        // "Expiry"; the screen must declare both, and the expiry is 360 s from now, matching the
        // signature's window.
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(screen, cn.zaldarix.app.activity.http.RequestSigner.sign("test-key", "test-secret", now, now + 360));
        f = screen.getClass().getDeclaredField(field + "Expiry");
        f.setAccessible(true);
        f.set(screen, now + 360);
    }

    public static boolean livenessStarted() {
        // Drains the application's started-intent queue, so each call consumes what it reads;
        // returns true at the first intent whose component lies in the SDK's activity package.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().startsWith("com.megvii.meglive_sdk.activity")) {
                return true;
            }
        }
        return false;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The timeout assert runs before each poll: 400 rounds of 20 ms give about 8 s.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public static String picture(String name) throws Exception {
        // A real 40x30 PNG in the cache dir, so the screen finds a decodable image at the path it
        // is handed.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Starts the screen with the extras ("key", value, ...). */
    private void start(Object... extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IDRegisterActivity.class);
        intent.putExtra("userId", "u1");
        // Extras come as key/value pairs; Boolean values are put as booleans, every other value is
        // cast to String, and an odd-length list runs past the array end.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        activity = Robolectric.buildActivity(IDRegisterActivity.class, intent).setup().get();
        // Ten idles of 20 ms let start-up work posted to the looper run before the test touches
        // the views.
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
        // Idling right after the click runs anything the handler posts, so its effects are visible
        // when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the scanner: the view opens it, and it answers with the result code and extras. */
    private void scan(int opener, int resultCode, String recog, String path) {
        click(opener);
        // The opener must start the scanner activity; its intent is then answered directly instead
        // of running the scanner.
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), scanner.getComponent().getClassName());
        // The tests use result code 1 for ID scans and 2 for licence scans; the extras carry the
        // recognition text and the full-page image path.
        shadowOf(activity).receiveResult(scanner, resultCode,
                new Intent().putExtra("recogResult", recog).putExtra("fullPagePath", path));
    }

    private void scanId(String name, String number, String path) {
        // ID recognition text: name, sex, ethnicity, birth date, address, then the number after
        // its label; the address field ends up as householdAddress in the upload.
        scan(R.id.tv_idcard_show_example, 1, name + ",M,Han,1990-01-01,Beijing,公民身份号码:" + number, path);
    }

    private static String license(String type, String expiry) {
        // Licence recognition text: the number at index 0, the name at 1, the class at 6 and the
        // expiry after the label in the last field; an empty type leaves the class field empty.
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
        // Compares the resource id the drawable was created from, so right and wrong progress
        // icons are told apart without comparing bitmaps.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void registrationWithoutFaceUploadsIdAndLicense() throws Exception {
        start("isComefromRegist", true);
        scanId("Zhang San", NUMBER, picture("id.png"));
        assertEquals("Zhang San", text(R.id.et_idcard_name));
        assertEquals(NUMBER, text(R.id.et_idcard_number));
        // A complete ID scan marks the first progress step right.
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress3_1));

        click(R.id.btn_idcard_next);
        // Next hides the ID panel and shows the licence panel in the same screen.
        assertEquals(View.GONE, shown(R.id.in_id));
        assertEquals(View.VISIBLE, shown(R.id.in_license));

        scan(R.id.tv_license_show_example, 2, license("C1", "2030-06-30"), picture("license.png"));
        assertEquals("C1", text(R.id.tv_license_model));
        assertEquals("2030-06-30", text(R.id.tv_license_data));

        // the class picker: choose, confirm; the date picker follows and sets the expiry
        click(R.id.rl_license_touch1);
        Dialog picker = ShadowDialog.getLatestDialog();
        PickerView wheel = picker.findViewById(R.id.pv_station_list);
        long t = SystemClock.uptimeMillis();
        // A drag on the wheel from y 100 up to y 20 moves its selection before the class is
        // confirmed.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 20, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 20, 0));
        picker.findViewById(R.id.tv_sure1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected expiry is today in yyyy-MM-dd, so the date dialog confirms with the current
        // date and replaces the scanned 2030 value.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, text(R.id.tv_license_data));

        click(R.id.btn_license_next);
        // The upload is asynchronous, so the test polls until exactly one submission arrives.
        waitFor(() -> server.users.submissions.size() == 1);
        Map<String, Object> sent = server.users.submissions.get(0);
        assertEquals(NUMBER, sent.get("credentials"));
        assertEquals("Zhang San", sent.get("userName"));
        assertEquals("Beijing", sent.get("householdAddress"));
        assertEquals(today, sent.get("effective"));
        // The submission carries a single file entry although both cards were scanned.
        assertTrue(((Map<?, ?>) sent.get("files")).size() == 1);
        // After the upload the stub's user record holds userStatus 2 and driverStatus 0.
        assertEquals("2", server.users.user.get("userStatus"));
        assertEquals("0", server.users.user.get("driverStatus"));
        waitFor(() -> activity.isFinishing());
    }

    /** Face switch on: the licence step asks for a biz token and inits the liveness SDK. */
    private String toLiveness() throws Exception {
        login("1");
        // Empty class with a future expiry passes the field checks, so next goes on to the face
        // step.
        toLicense("Zhang San", NUMBER, picture("id.png"), "", "2030-06-30");
        // Placed before the click because next sends this signature with the biz-token request.
        sign(activity, "faceSignature");
        // Counting tokens before the click lets the new one be picked by position afterwards; this
        // relies on the server's map keeping insertion order.
        int issued = server.face.bizTokens.size();
        click(R.id.btn_license_next);
        waitFor(() -> server.face.bizTokens.size() == issued + 1);
        // init ends with 1000 and starts the detection, whose licence check refuses it
        waitFor(IDRegisterActivityTest::livenessStarted);
        // No upload yet: the submission waits for the detection result.
        assertTrue(server.users.submissions.isEmpty());
        return new ArrayList<>(server.face.bizTokens.keySet()).get(issued);
    }

    private static String data(String token, String delta) throws Exception {
        // Liveness data in the SDK's JSON encoding, carrying the token and a delta; in the tests
        // below a non-empty delta leads to idStatus 1 and an empty one to idStatus 0.
        return JsonCodec.encode(new JSONObject().put("biz_token", token).put("delta", delta));
    }

    @Test
    public void faceSuccessVerifiesAndSubmits() throws Exception {
        String token = toLiveness();
        // Calls the detection callback directly with code 1000 and the encoded data, as the SDK
        // would after detection.
        activity.onDetectFinish(token, 1000, "SUCCESS", data(token, "frames"));
        waitFor(() -> server.users.submissions.size() == 1);
        // A verified face uploads with idStatus 1, and the recognition record's memo joins code
        // and message into "1000SUCCESS".
        assertEquals("1", server.users.submissions.get(0).get("idStatus"));
        waitFor(() -> server.users.recognitions.size() == 1);
        assertEquals("1000SUCCESS", server.users.recognitions.get(0).get("memo"));
    }

    @Test
    public void faceNotFoundStillSubmitsOtherFailuresDoNot() throws Exception {
        String token = toLiveness();
        activity.onDetectFinish(token, 1000, "SUCCESS", data(token, ""));
        // the submission's answer (its toast, then finish) comes before the next detection's
        waitFor(() -> server.users.submissions.size() == 1 && activity.isFinishing());
        // The no-face answer still uploads, with idStatus 0.
        assertEquals("0", server.users.submissions.get(0).get("idStatus"));

        // An unissued token fails verification with its own toast, and the 1007 error afterwards
        // sends nothing; the final count shows neither added a submission.
        activity.onDetectFinish("not-issued", 1000, "SUCCESS", data(token, "frames"));
        waitFor(() -> "人脸识别失败".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() > 2);
        activity.onDetectFinish(token, 1007, "LICENSE_ERROR", null);
        // A fixed wait and one idle, since there is nothing to poll for when no request is
        // expected.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.users.submissions.size());
    }

    private void assertStopped(String toast) throws Exception {
        // Next must stop at once with the given toast, send no upload and ask for no biz token;
        // the short wait and idle give a late request time to show up.
        int issued = server.face.bizTokens.size();
        click(R.id.btn_license_next);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.users.submissions.isEmpty());
        assertEquals(issued, server.face.bizTokens.size());
    }

    @Test
    public void fieldChecksAndNoRecognitionLeftStopTheUpload() throws Exception {
        // Each case starts a fresh screen with one field wrong: empty name, cleared number,
        // missing ID image, empty expiry, past expiry; each expects its own toast.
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
        // no face recognition left today stops the face step
        server.users.dailyRecognitions = 0;
        login("1");
        toLicense("Zhang San", NUMBER, picture("id.png"), "", "2030-06-30");
        assertStopped("今日可识别次数已用完，请您明日再试。");
    }

    private int shown(int id) {
        return view(id).getVisibility();
    }

    private void resubmit(String picType, String id, String license, String... more) throws Exception {
        // Extras for a non-registration start: otherPicType picks the layout and the two statuses
        // follow, where 2 marks a step refused and 1 accepted, as the progress icons below show.
        Object[] extras = {"isComefromRegist", false, "otherPicType", picType, "userStatus", "4",
                "status_idpic", id, "", license};
        ArrayList<Object> all = new ArrayList<>(java.util.Arrays.asList(extras));
        all.addAll(java.util.Arrays.asList(more));
        start(all.toArray());
    }

    @Test
    public void resubmissionShowsTheRefusedSteps() throws Exception {
        // picType 0 shows the three-step progress; picType 1 shows the four-step row with the
        // work-picture status; with the ID accepted and both other pictures off, only the licence
        // panel with its submit button remains.
        resubmit("0", "2", "1");
        assertEquals(View.VISIBLE, shown(R.id.in_id));
        assertEquals(View.GONE, shown(R.id.tv_ignore));
        assertEquals(R.drawable.id_wrong, drawable(R.id.iv_progress3_1));
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress3_2));
        resubmit("0", "2", "2");
        assertEquals(View.VISIBLE, shown(R.id.ll_license_area2));
        assertEquals(R.drawable.id_wrong, drawable(R.id.iv_progress3_2));
        resubmit("1", "2", "2", "status_workpic", "1");
        assertEquals(View.VISIBLE, shown(R.id.rl_4));
        assertEquals(View.GONE, shown(R.id.rl_3));
        assertEquals(R.drawable.id_wrong, drawable(R.id.iv_progress4_2));
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress4_3));
        resubmit("1", "1", "2", "status_workpic", "2", "otherPicFist", "0", "otherPicSecond", "0");
        assertEquals(View.VISIBLE, shown(R.id.in_license));
        assertEquals(View.VISIBLE, shown(R.id.btn_license_submit));
        assertEquals(View.GONE, shown(R.id.ll_input));
    }

    @Test
    public void licenceOnlyResubmissionTakesTheNumberFromTheLicence() throws Exception {
        resubmit("0", "1", "2");
        // ID accepted and licence refused: only the licence panel shows, without its back and next
        // buttons.
        assertEquals(View.GONE, shown(R.id.in_id));
        assertEquals(View.GONE, shown(R.id.ll_license_back_next_area));
        scan(R.id.iv_license_re_button, 2, license("", "2031-01-31"), picture("license.png"));
        click(R.id.btn_license_submit);
        waitFor(() -> server.users.submissions.size() == 1);
        Map<String, Object> sent = server.users.submissions.get(0);
        // No ID was scanned in this session, so number and name come from the licence scan, and
        // the empty class is sent as driveType 1.
        assertEquals(NUMBER, sent.get("credentials"));
        assertEquals("2031-01-31", sent.get("effective"));
        assertEquals("1", sent.get("driveType"));
        assertEquals("Zhang San", sent.get("userName"));
        assertEquals("0", server.users.user.get("driverStatus"));
    }

    /** A plain licence photo is shown; a short or missing scan result leaves the fields to the user. */
    @Test
    public void licencePhotoAndShortOrMissingScanResults() throws Exception {
        start("isComefromRegist", true);
        scanId("Zhang San", NUMBER, picture("id.png"));
        click(R.id.btn_idcard_next);
        // RESULT_OK with no recognition text still marks the licence step right; a later scan with
        // only three fields leaves the class field empty.
        scan(R.id.tv_license_show_example, android.app.Activity.RESULT_OK, null, picture("photo.png"));
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress3_2));
        scan(R.id.iv_license_re_button, 2, NUMBER + ",Zhang San,M", picture("license.png"));
        assertEquals("", text(R.id.tv_license_model));

        // The same two cases on the four-step layout, where both progress steps still turn right.
        resubmit("1", "2", "2", "status_workpic", "1");
        scan(R.id.iv_idcard_re_button, 1, null, picture("id.png"));
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress4_1));
        scan(R.id.iv_license_re_button, 2, NUMBER + ",Zhang San,M", picture("license.png"));
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress4_2));
    }

    @Test
    public void otherCardStepTakesItsPhotoAndFields() throws Exception {
        resubmit("2", "1", "1", "status_workpic_beiqi", "2", "otherPicDesc", "Work card",
                "otherPicFist", "1", "otherPicFistContent", "Company", "otherPicSecond", "1", "otherPicSecondContent", "Dept");
        assertEquals(View.VISIBLE, shown(R.id.in_othercards));
        // The field hints come from the otherPicFistContent and otherPicSecondContent extras.
        assertEquals("Company", ((EditText) view(R.id.et_danwei_name)).getHint().toString());
        stubs.host.MediaStoreProvider.register();
        click(R.id.iv_othercards_re_button);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the app reads the photo at its folder (a hidden name) joined with "otherPic.png"
        File photo = new File(picture("other.png"));
        assertTrue(photo.renameTo(new File(android.os.Environment.getExternalStorageDirectory() + "otherPic.png")));
        shadowOf(activity).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertEquals(R.drawable.id_right, drawable(R.id.iv_progress4_3));

        // With the company field empty, submit shows that field's hint as the toast and sends
        // nothing.
        click(R.id.btn_othercards_submit);
        assertEquals("Company", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.et_danwei_name)).setText("Zaldarix");
        ((EditText) view(R.id.et_bumen_name)).setText("Fleet");
        click(R.id.btn_othercards_submit);
        waitFor(() -> server.users.submissions.size() == 1);
        Map<String, Object> sent = server.users.submissions.get(0);
        assertEquals("Zaldarix", sent.get("uploadPicCompany"));
        assertEquals("Fleet", sent.get("uploadPicDept"));
        assertTrue(((Map<?, ?>) sent.get("files")).containsKey("othersPicture"));
        // The other-card upload puts the picture under othersPicture, and the stub then sets
        // othersPictureStatus to 0.
        assertEquals("0", server.users.user.get("othersPictureStatus"));
    }

    @Test
    public void backGiveUpSkipAndTheRefusingScanner() throws Exception {
        start("isComefromRegist", true);
        scanId("Zhang San", NUMBER, picture("id.png"));
        click(R.id.btn_idcard_next);
        // Back from the licence panel returns to the ID panel; system back then asks to give up,
        // and confirming starts the home screen, as skipping does.
        click(R.id.btn_license_back);
        assertEquals(View.VISIBLE, shown(R.id.in_id));
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.tv_ignore);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.tv_idcard_show_example);
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        // The real scanner activity built from the captured intent finishes at once with
        // RESULT_CANCELED.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scanner).setup().get();
        assertTrue(camera.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

        resubmit("0", "2", "1");
        // In resubmission mode back finishes the screen directly, without the confirmation dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
