/*
 * Shows and edits the signed-in user's profile. Each onResume fetches the user detail and binds
 * the name, gender, phone and ID-card review status to the views. Tapping the avatar opens a popup
 * that starts the album (result code 100) or the camera (101); onActivityResult decodes the chosen
 * picture, shows it at once, saves it and uploads it, posting a ShowNewHeadEvent on success.
 * Tapping the ID row packs the fetched detail into a Bundle for one of two registration screens.
 * Tapping the verify row checks camera and then storage permission, requests a biz token, and
 * drives the liveness SDK through init, start and a final server verification whose result is
 * shown as a toast.
 */
package cn.zaldarix.app.activity.person;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zaldarix.app.ApiUrls;
import cn.zaldarix.app.MyApplication;
import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.http.EvaluateItem;
import cn.zaldarix.app.activity.http.ResponseCallback;
import cn.zaldarix.app.activity.http.FaceApiRequest;
import cn.zaldarix.app.activity.http.RequestSigner;
import cn.zaldarix.app.activity.login.IDRegister4BeiQiActivity;
import cn.zaldarix.app.activity.login.IDRegisterActivity;
import cn.zaldarix.app.activity.login.ResetPwdActivity;
import cn.zaldarix.app.bean.ShowNewHeadEvent;
import cn.zaldarix.app.bean.UserBean;
import cn.zaldarix.app.bean.UserDetailBean;
import cn.zaldarix.app.net.HttpClient;
import cn.zaldarix.app.net.RequestCallback;
import cn.zaldarix.app.net.UploadCallback;
import cn.zaldarix.app.manager.BaseActivity;
import cn.zaldarix.app.tools.AppUtil;
import cn.zaldarix.app.tools.CameraUtil;
import cn.zaldarix.app.tools.PopupMenu;
import cn.zaldarix.app.tools.ToolbarUtil;
import cn.zaldarix.app.views.CircleImageViewPower;

import com.android.volley.VolleyError;
import com.megvii.meglive_sdk.callback.FaceLiveListener;
import com.megvii.meglive_sdk.callback.LivenessCallback;
import com.megvii.meglive_sdk.manager.LivenessManager;

import de.greenrobot.event.EventBus;

import feezu.wcz_lib.utils.JsonUtil;
import feezu.wcz_lib.utils.LogUtil;
import feezu.wcz_lib.utils.PrefsUtil;
import feezu.wcz_lib.utils.StringUtil;
import feezu.wcz_lib.utils.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资料页面
 */
public class ProfileActivity extends BaseActivity implements FaceLiveListener, LivenessCallback {

    private static final Object TAG = "ProfileActivity";
    private Toolbar toolbar;
    /**
     * Holds the last parsed USER_DETAIL response and is read again by the ID-row click handler; an
     * empty or unparseable response leaves the earlier value in place.
     */
    private UserDetailBean userDetail;
    private CircleImageViewPower headImage;
    private TextView usernameText;
    private RadioGroup genderGroup;
    private TextView phoneText;
    private TextView idCardStatusText;
    private RelativeLayout idCardLayout;
    private RelativeLayout resetPwdLayout;
    private PopupMenu popupMenu;
    private RelativeLayout verifyLayout;
    private TextView verifyStatusText;

    /**
     * Singleton from the liveness SDK: init is called once a biz token arrives, and start is
     * called once the init callback reports code 1000.
     */
    private LivenessManager faceLiveManager;


    @Override
    public void initWidget() {
        // Views must be bound first, because setupToolbar hands the toolbar field to ToolbarUtil.
        bindViews();
        setupToolbar();
    }

    @Override
    protected void onResume() {
        // Because the fetch runs on every resume, returning from the registration, reset-password
        // or picture screens refreshes the shown data.
        super.onResume();
        //请求网络获取用户信息，并且显示到界面上
        loadUserInfo();
    }

    private void loadUserInfo() {
        // Sends no params. A successful but empty body leaves the views as they were, and a
        // failure shows the base class error view, whose retry reissues this same request.
        HttpClient.request(this, ApiUrls.USER_DETAIL,
                null,new RequestCallback(){

                    @Override
                    public void onSuccess(String t) {
                        LogUtil.debug(TAG,t);
                        if(!StringUtil.isEmpty(t)){
                            userDetail = JsonUtil.fromJson(t, UserDetailBean.class);
                            //将数据显示到界面上
                            if(userDetail != null){
                                bindUserInfo();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String code, String msg) {
                        showErrorView(code, msg, new RetryListener() {

                            @Override
                            public void onRetry(View view) {
                                loadUserInfo();
                            }
                        });
                    }
                });
    }

    /*
    绑定后台返回的用户信息到界面上
    */
    private void bindUserInfo() {

        //头像
        AppUtil.loadHeadImage(this,headImage);
        // The head and ID rows get their listeners only after a successful fetch, so they do
        // nothing until data arrives; widgetClick then tells them apart by view id.
        headImage.setOnClickListener(this);
        //昵称
        usernameText.setText(StringUtil.isEmpty(userDetail.name) ? "" : userDetail.name);
        //设置性别选择
        genderGroup.clearCheck();
        // Gender "0" checks female and "1" checks male; any other value leaves the group unchecked
        // because clearCheck ran just before.
        if (!StringUtil.isEmpty(userDetail.gender)) {
            if ("0".equals(userDetail.gender)) {
                genderGroup.check(R.id.rbn_female);
            } else if ("1".equals(userDetail.gender)) {
                genderGroup.check(R.id.rbn_male);
            }
        }
        //手机号
        if(!StringUtil.isEmpty(userDetail.phoneNum)) {
            // Empty or missing numbers clear the text instead, so a recycled bind never keeps an
            // old number.
            String phoneNum = StringUtil.formatPhone(userDetail.phoneNum);
            phoneText.setText(phoneNum);
        }else{
            phoneText.setText("");
        }

        //根据证件的信息显示不同的状态
        //证件信息
        idCardLayout.setOnClickListener(this);
        //重置密码
        resetPwdLayout.setVisibility(View.GONE);
        resetPwdLayout.setOnClickListener(this);

        // 1 资料不完整，2 审核中，3 审核成功，4 审核失败，5 黑名单
        if (userDetail.userStatus.equals("2")) {
            // Statuses 2, 3 and 5 disable the ID row so it cannot be resubmitted, while 1 and 4
            // keep it clickable. A status outside 1 to 5 changes neither the text nor the enabled
            // state left by the previous bind.
            idCardStatusText.setText(getString(R.string.under_apply));
            idCardLayout.setEnabled(false);
        } else if (userDetail.userStatus.equals("3")){
            idCardStatusText.setText(getString(R.string.apply_success));
            idCardLayout.setEnabled(false);
        } else if (userDetail.userStatus.equals("1")){
            idCardStatusText.setText(getString(R.string.incomplete_data));
            idCardLayout.setEnabled(true);
        } else if (userDetail.userStatus.equals("4")){
            idCardStatusText.setText(getString(R.string.audit_fail));
            idCardLayout.setEnabled(true);
        } else if (userDetail.userStatus.equals("5")){
            idCardStatusText.setText(getString(R.string.included_blacklist));
            idCardLayout.setEnabled(false);
        }


    }

    /**
     * 设置toolbar
     */
    private void setupToolbar() {
        ToolbarUtil.setup(this, toolbar, R.string.profile);
        // Built once per activity; its two callbacks start the picker activities whose results
        // come back through onActivityResult.
        popupMenu = new PopupMenu(this);
        popupMenu.setMenuListener(new PopupMenu.MenuListener() {
            @Override
            public void onCameraClick(View view) {
                LogUtil.debug(TAG,"点击了第一个菜单，跳转到相册");
                // This first menu callback opens the album under code 100, which onActivityResult
                // turns into a path via getAlbumPath.
                CameraUtil.openAlbum(ProfileActivity.this, 100);
            }

            @Override
            public void onAlbumClick(View view) {
                LogUtil.debug(TAG,"点击了第二个菜单，跳转到拍照");
                // This second callback opens the camera under code 101, whose picture path
                // onActivityResult reads back from getCameraPath.
                CameraUtil.openCamera(ProfileActivity.this, 101);
            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * 初始化布局
     *
     */
    private void bindViews() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        headImage = (CircleImageViewPower) findView(R.id.civ_head);
        usernameText = (TextView) findView(R.id.tv_username_value);
        genderGroup = (RadioGroup) findView(R.id.rg_gender);
        phoneText = (TextView) findView(R.id.tv_phone_value);
        idCardStatusText = (TextView) findView(R.id.tv_idcard_status);
        idCardLayout = (RelativeLayout) findView(R.id.rl_id_card);
        resetPwdLayout = (RelativeLayout) findView(R.id.rl_reset_pwd);
        // The verify row gets its listener here, so unlike the head and ID rows it is clickable
        // before any user data is fetched.
        verifyLayout = (RelativeLayout) findViewById(R.id.verify_rl);
        verifyStatusText = (TextView) findViewById(R.id.verify_status_tv);
        verifyLayout.setOnClickListener(this);
        faceLiveManager = LivenessManager.getInstance();

    }



    @Override
    public void widgetClick(View v) {
        // Only the ID-row case fills this bundle; the other cases ignore it.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.civ_head: //替换头像
                //显示弹出菜单：拍照、相册
                popupMenu.show(v);
                break;
            case R.id.rl_id_card:   //重新提交身份证信息
                //进入身份证认证界面
                String userId = "";
                // The user id comes from the login JSON cached in preferences under login_user;
                // when that is missing or has no id, no userId key is added.
                UserBean userBean = JsonUtil.fromJson(PrefsUtil.getString(this,"login_user",""), UserBean.class);
                if (null != userBean && !StringUtil.isEmpty(userBean.id)) {
                    userId = userBean.id;
                    bundle.putString("userId",userId);
                }

                bundle.putString("url_idpic", userDetail.idPic);
                bundle.putString("", userDetail.driverCardPic);
                bundle.putString("status_idpic", userDetail.idStatus);
                bundle.putString("", userDetail.driverStatus);
                bundle.putBoolean("isComefromRegist", false);

                //其他证件要用到的属性
                bundle.putString("otherPicType", userDetail.otherPicType);
                // otherPicType "1" adds the work-picture keys and "2" adds the _beiqi keys,
                // including the hand-held picture. Any value other than "0", including "1" and
                // "2", also adds the description and first/second fields below.
                if (userDetail.otherPicType.equals("1")) {
                    bundle.putString("url_workpic", userDetail.otherPic);
                    bundle.putString("status_workpic", userDetail.otherPicStatus);
                } else if (userDetail.otherPicType.equals("2")) {
                    bundle.putString("url_workpic_beiqi", userDetail.othersPicture);
                    bundle.putString("status_workpic_beiqi", userDetail.othersPictureStatus);
                    bundle.putString("url_holdyourid_beiqi", userDetail.othersPictureHandsHold);
                }
                if (!userDetail.otherPicType.equals("0")) {
                    bundle.putString("otherPicDesc", userDetail.otherPicDesc);
                    bundle.putString("otherPicFist", userDetail.otherPicFist);
                    bundle.putString("otherPicFistContent", userDetail.otherPicFistContent);
                    bundle.putString("otherPicSecond", userDetail.otherPicSecond);
                    bundle.putString("otherPicSecondContent", userDetail.otherPicSecondContent);
                }
                bundle.putString("userStatus", userDetail.userStatus);

                //根据版本选择注册界面
                Class<?> regActivityClass;
                // Custom editions open IDRegister4BeiQiActivity and all others open
                // IDRegisterActivity, both with the same bundle.
                if (AppUtil.isCustomEdition(getApplicationContext())) {
                    regActivityClass = IDRegister4BeiQiActivity.class;
                } else {
                    regActivityClass = IDRegisterActivity.class;
                }

                openActivity(this, regActivityClass, bundle);

                break;
            case R.id.rl_reset_pwd: //重置密码
                openActivity(this, ResetPwdActivity.class, null);
                break;
            case R.id.verify_rl:  //进行活体检测
                // Starts the permission chain; on pre-M devices it goes straight to the liveness
                // flow.
                checkCameraPermission();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Any request code other than 100 or 101 leaves picPath null, so the whole display and
        // upload block is skipped.
        String picPath = null;
        switch (requestCode) {
            case 100:
                /**
                 * 相册
                 */
                picPath = CameraUtil.getAlbumPath(this, data);
                break;
            case 101:
                /**
                 * 拍照
                 */
                picPath = CameraUtil.getCameraPath();
                break;
        }

        //将拍照的图片放到界面上
        if(!StringUtil.isEmpty(picPath)){
            // Bounds both decode dimensions, so the bitmap is at most 300 by 300 pixels in the
            // size CameraUtil targets.
            int maxSize = 300;
            //按最大尺寸解码图片
            Bitmap bitmap = CameraUtil.decodeBitmap(picPath, maxSize,maxSize);
            // A failed decode returns null and ends the flow without a message.
            if(bitmap != null){
                //先将图片显示到ui界面上,避免等待上传效果流畅点
                headImage.setImageBitmap(bitmap);
                //将照片保存本地
                String newPicPath = CameraUtil.saveBitmap(bitmap, MyApplication.IMAGE_DIR);
                if(!StringUtil.isEmpty(newPicPath)){
                    //修改头像并且上传到服务器
                    //上传图片
                    LogUtil.debug(TAG,"保存为新的图片，并且开始上传图片");
                    Map<String,Object> params = new HashMap<>();
                    params.put("","3");
                    File uploadFile = new File(newPicPath);
                    params.put("",uploadFile.getName());
                    params.put("",uploadFile);

                    HttpClient.upload(this,ApiUrls.UPLOAD_HEAD_IMAGE,params,new UploadCallback(){

                        @Override
                        public void onSuccess(String t) {
                            LogUtil.debug(TAG,"正确获取到数据："+t);
                            // After the toast, a ShowNewHeadEvent(true) goes out on the default
                            // EventBus so subscribers can reload their avatar.
                            ToastUtil.show(ProfileActivity.this,getString(R.string.success_upload_head_image));
                            //更新其他界面的头像
                            //需要更新左侧侧滑栏的头像,以及个人信息的头像显示
                            EventBus.getDefault().post(new ShowNewHeadEvent(true));


                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            // A failure message from the server is only shown as a toast, and the
                            // new preview stays in place; only onError restores the stored avatar.
                            ToastUtil.show(ProfileActivity.this,errorMsg);

                        }

                        @Override
                        public void onError(VolleyError error) {
                            //上传失败，恢复显示原来的头像
                            ToastUtil.show(ProfileActivity.this,getString(R.string.fail_upload_head_image));
                            // Reloads the avatar that was stored before, replacing the preview
                            // bitmap set before the upload.
                            AppUtil.loadHeadImage(ProfileActivity.this,headImage);
                        }
                    });

                }

            }
        }
    }

    private void checkCameraPermission() {
        // Below Android M, permissions are granted at install time, so the liveness flow starts
        // directly.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限
            int camera = checkSelfPermission(Manifest.permission.CAMERA);
            // Code 100 here is a permission request code, answered in onRequestPermissionsResult,
            // and is separate from the album result code 100 handled in onActivityResult.
            if(camera != PackageManager.PERMISSION_GRANTED){
                //请求相机权限
                requestPermissions(new String[]{Manifest.permission.CAMERA},100);
            }else{
                //检查存储权限
                checkStoragePermission();
            }
        } else{
            startFaceVerify();
        }

    }

    private void checkStoragePermission() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查权限
            int storage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Code 101 likewise goes to onRequestPermissionsResult, where a grant starts the
            // liveness flow.
            if(storage != PackageManager.PERMISSION_GRANTED){
                //请求存储权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
            }else{
                //进行活体检测
                startFaceVerify();
            }
        } else{
            startFaceVerify();
        }
    }

    /**
     * 启动旷世活体检测
     */
    private void startFaceVerify() {
        // Asks for a token with liveness type "meglive", comparison type 1, empty name and id
        // number, a fresh random UUID and no image.
        requestBizToken("meglive", 1, "", "", UUID.randomUUID().toString(), null);
    }

    /**
     * The cached signature, reused by both face API calls until faceSignatureExpiry passes.
     */
    private String faceSignature = "";//接口请求签名
    /**
     * Starts at 0, so the first call to faceSignature always signs.
     */
    private long faceSignatureExpiry;//签名过期时间（秒）

    /**
     * 接口请求签名，有效期六分钟，过期后在使用时重新签名
     */
    private String faceSignature() {
        // For example, at 1,000,000,500 ms the expiry becomes (1,000,000,500 + 360,000) / 1000 =
        // 1,000,360 s, and the signature is reused until the clock reaches that second.
        if (System.currentTimeMillis() / 1000 >= faceSignatureExpiry) {
            faceSignatureExpiry = (System.currentTimeMillis() + 360 * 1000) / 1000;
            faceSignature = RequestSigner.sign("", "",
                    System.currentTimeMillis() / 1000,
                    faceSignatureExpiry);
        }
        return faceSignature;
    }

    private void requestBizToken(String livenessType, int comparisonType, String idcardName, String idcardNumber, String uuid,
                                 byte[] image) {
        // The callback's onResult receives the JSON text. The token is read from it and passed to
        // the SDK, with this activity as the listener for the later callbacks.
        FaceApiRequest.getInstance().post(this, ApiUrls.FACE_BIZ_TOKEN_URL, faceSignature(),
                "hmac_sha1", livenessType, comparisonType, idcardName, idcardNumber, uuid, image, new ResponseCallback() {

                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // optString returns an empty string when biz_token is absent, and init
                            // is still called with that value.
                            String bizToken = jsonObject.optString("biz_token");
                            Log.d("", bizToken);
                            faceLiveManager.init(ProfileActivity.this,bizToken,ProfileActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Only unparseable JSON shows the failure toast; a parsed body without
                            // a token does not.
                            ToastUtil.show(ProfileActivity.this, getString(R.string.face_check_failed));
                        }
                    }

                    @Override
                    public void onData(int resultCode, byte[] result) {

                    }
                });
    }

    @Override
    public void onDetectFinish(String bizToken, int code, String message, String data) {
        //获取到活体检测结果
        if (code == 1000) {// 成功
            // Only code 1000 goes on to server verification; any other code ends the flow without
            // a message. The data string is sent as default-charset bytes.
            Log.d("data", data);
            //获取到了数据,和token做网络验证
            verifyFace(bizToken,data.getBytes());
        }
    }

    @Override
    public void onError(String bizToken,int code, String message) {
        //预检测成功后开始活体检测
        if (code == 1000) {
            // This callback reports the result of init; code 1000 starts detection with this
            // activity as the listener, and any other code stops the flow silently.
            faceLiveManager.start(this);
        }
    }

    private void verifyFace(String bizToken, byte[] data) {
        FaceApiRequest.getInstance().post(this, ApiUrls.FACE_VERIFY_URL, faceSignature(),
                "hmac_sha1", bizToken, data, new ResponseCallback() {

            @Override
            public void onResult(final String result) {
                Log.w("result", result);
                // A body that cannot be parsed into an EvaluateItem gives the failure toast;
                // otherwise the item's content is shown as the toast.
                EvaluateItem evaluateResult = JsonUtil.fromJson(result, EvaluateItem.class);
                if (evaluateResult == null) {
                    ToastUtil.show(ProfileActivity.this, getString(R.string.face_check_failed));
                    return;
                }

                Toast.makeText(ProfileActivity.this, evaluateResult.getContent(), Toast.LENGTH_SHORT).show();

            }



            @Override
            public void onData(int resultCode, byte[] result) {
                // Byte responses take the same path as onResult after being decoded with the
                // default charset.
                Log.w("result", new String(result));
                EvaluateItem evaluateResult = JsonUtil.fromJson(new String(result), EvaluateItem.class);
                if (evaluateResult == null) {
                    ToastUtil.show(ProfileActivity.this, getString(R.string.face_check_failed));
                    return;
                }
                Toast.makeText(ProfileActivity.this, evaluateResult.getContent(), Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so its length is checked. A
        // denial ends the chain without a message.
        if(requestCode == 100){
            if(grantResults.length >= 1){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //检查存储权限
                    checkStoragePermission();
                }
            }
        }else if(requestCode == 101){
            if(grantResults.length >= 1){
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //存储权限
                    //进行活体检测
                    startFaceVerify();
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ========================= override ===========================
    @Override
    protected int getLayoutId() {
        // The layout must contain every id that bindViews looks up.
        return R.layout.activity_profile2;
    }

    @Override
    public void onInitStart() {

    }
}
