/*
 * Drives the profile screen under Robolectric against StubServer. Each test starts the server,
 * writes a logged-in user id into shared preferences and builds the activity. It then waits until
 * the username is filled, because the profile loads asynchronously after setup() returns. Tests
 * change the server's user map and use pause() then resume() to make the screen load again. They
 * check views, the intents the activity starts, or what the server recorded. The polling, camera,
 * picture and signing helpers come from IDRegisterActivityTest.
 */
package cn.zaldarix.app.activity.person;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.login.IDRegisterActivity;
import cn.zaldarix.app.activity.login.IDRegisterActivityTest;
import cn.zaldarix.app.activity.login.ResetPwdActivity;
import feezu.wcz_lib.utils.PrefsUtil;
import stubs.server.StubServer;

import static cn.zaldarix.app.activity.login.IDRegisterActivityTest.camera;
import static cn.zaldarix.app.activity.login.IDRegisterActivityTest.picture;
import static cn.zaldarix.app.activity.login.IDRegisterActivityTest.sign;
import static cn.zaldarix.app.activity.login.IDRegisterActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private StubServer server;
    private ActivityController<ProfileActivity> controller;
    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Tests below change server.users.user and server.users.detailFailures, so the store is
        // reset before every test.
        server.users.reset();
        server.face.addKey("test-key", "test-secret");
        // commit() writes synchronously, so the user is stored before the activity is created; the
        // id "u1" comes back as the userId extra in documentsRowAndResetPassword.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefsUtil.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("login_user", "{\"id\":\"u1\"}").commit();
        // Runs before the activity is built, so whatever it sets up is in place when the screen is
        // created.
        camera();
        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        activity = controller.get();
        // setup() returns before the server has answered; reading views earlier would see empty
        // text.
        waitFor(() -> text(R.id.tv_username_value).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs work the click posted, such as dialogs and started
        // activities, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheUserAndTheStatusOfTheDocuments() throws Exception {
        assertEquals("Li Lei", text(R.id.tv_username_value));
        // The phone number is expected masked, with the middle four digits replaced by asterisks.
        assertEquals("138****5678", text(R.id.tv_phone_value));
        assertEquals(R.id.rbn_male, ((RadioGroup) activity.findViewById(R.id.rg_gender)).getCheckedRadioButtonId());
        // Both arrays are indexed by status - 1: status 4 expects texts[3], the refusal text, and
        // open[3] = true. The documents row is enabled only for statuses 1 and 4.
        String[] texts = {"Incomplete", "Under review", "Approved", "Refused, please submit again", "Blacklisted"};
        boolean[] open = {true, false, false, true, false};
        for (int status = 1; status <= 5; status++) {
            server.users.user.put("userStatus", String.valueOf(status));
            // pause() then resume() makes the screen fetch the user again; the new status text
            // arrives asynchronously, so the loop waits for it before checking the enabled state.
            controller.pause().resume();
            String expected = texts[status - 1];
            waitFor(() -> text(R.id.tv_idcard_status).equals(expected));
            assertEquals(open[status - 1], activity.findViewById(R.id.rl_id_card).isEnabled());
        }
    }

    @Test
    public void aServerErrorShowsTheErrorViewAndRetryLoadsAgain() throws Exception {
        // Only the first detail request fails. The changed name lets the test tell the retried
        // load apart from the earlier one.
        server.users.detailFailures = 1;
        server.users.user.put("name", "Han Meimei");
        controller.pause().resume();
        // The null check comes first because the error view may not exist until the failure has
        // been handled.
        waitFor(() -> activity.findViewById(R.id.tv_error) != null && text(R.id.tv_error).equals("500: server busy"));
        click(R.id.btn_retry);
        waitFor(() -> text(R.id.tv_username_value).equals("Han Meimei"));
        // The parent of tv_error must be GONE, so the whole error container is hidden after the
        // retry, not just the text.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.tv_error).getParent()).getVisibility());
    }

    @Test
    public void aChosenPictureIsUploaded() throws Exception {
        click(R.id.civ_head);
        // The first entry of the menu dialog opened by the head image must start an ACTION_PICK
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_menu_first).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Delivers a local file URI as the album result, as if the user had picked that picture.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(picture("head.png")))));
        waitFor(() -> server.users.heads.size() == 1);
        waitFor(() -> "Head image uploaded".equals(ShadowToast.getTextOfLatestToast()));
        // The first recorded upload must be non-empty, so real bytes were sent, not just a
        // request.
        assertTrue(server.users.heads.get(0).length > 0);
    }

    @Test
    public void documentsRowAndResetPassword() throws Exception {
        // Key/value pairs in one flat array; the loop steps by 2, putting user[i] as key and
        // user[i + 1] as value.
        String[] user = {"userStatus", "4", "idPic", "http://127.0.0.1/id.png", "idStatus", "2",
                "otherPicType", "1", "otherPicStatus", "1", "otherPicFist", "1"};
        for (int i = 0; i < user.length; i += 2) {
            server.users.user.put(user[i], user[i + 1]);
        }
        controller.pause().resume();
        waitFor(() -> text(R.id.tv_idcard_status).equals("Refused, please submit again"));
        click(R.id.rl_id_card);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IDRegisterActivity.class.getName(), next.getComponent().getClassName());
        Bundle extras = next.getExtras();
        assertEquals("u1", extras.getString("userId"));
        assertEquals("http://127.0.0.1/id.png", extras.getString("url_idpic"));
        // status_idpic carries idStatus ("2") and status_workpic carries otherPicStatus ("1"), so
        // swapped extras would fail here.
        assertEquals("2", extras.getString("status_idpic"));
        assertEquals("1", extras.getString("status_workpic"));
        assertEquals("4", extras.getString("userStatus"));
        // The default of true means this passes only if the extra is present and false.
        assertFalse(extras.getBoolean("isComefromRegist", true));

        click(R.id.rl_reset_pwd);
        assertEquals(ResetPwdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen asked for the permission; the user grants it. */
    private void grant(int requestCode, String permission) {
        // Asserts the screen itself requested this permission first, so grants must follow the
        // screen's request order.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Robolectric does not answer permission requests by itself. The shadow grant makes later
        // permission checks succeed, and the callback is then invoked directly with the request
        // code.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void faceVerificationAsksForPermissionsThenStartsTheLivenessSdk() throws Exception {
        sign(activity, "faceSignature");
        click(R.id.verify_rl);
        // The count is taken after the click but before any grant, so the +1 below shows a token
        // is requested only once both permissions are granted.
        int issued = server.face.bizTokens.size();
        // Camera goes with request code 100 and storage with 101, in that order; each grant
        // asserts it matches the most recent request.
        grant(100, Manifest.permission.CAMERA);
        grant(101, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitFor(() -> server.face.bizTokens.size() == issued + 1);
        waitFor(IDRegisterActivityTest::livenessStarted);
    }
}
