/*
 * Runs a multi-step identity verification screen in which the user captures an ID card and a
 * driving licence through CameraActivity and, when picType is "1" or "2", a further card photo
 * through the system camera. onActivityResult hands each result to a handler that fills the form
 * fields and sets that card's ready flag; the three-step layout (rl_3) serves picType "0" and the
 * four-step layout (rl_4) the other types. For a user who is not arriving from registration, the
 * server statuses passed in the intent choose which step is shown and which listeners the next and
 * submit buttons get. When faceSwitch is "1", submission first passes a camera and storage
 * permission chain, a biz-token request, the liveness SDK callbacks and a verify call; stepType
 * then decides whether submitIdAndLicense or submitAllInfo uploads the multipart form. A daily
 * recognition count is fetched at start and reported again after each verification.
 */
package cn.zaldarix.app.activity.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.zaldarix.app.ApiUrls;
import cn.zaldarix.app.R;
import cn.zaldarix.app.activity.HomeActivity;
import cn.zaldarix.app.activity.http.EvaluateItem;
import cn.zaldarix.app.activity.http.FaceApiRequest;
import cn.zaldarix.app.activity.http.RequestSigner;
import cn.zaldarix.app.activity.http.ResponseCallback;
import cn.zaldarix.app.activity.user.UserManager;
import cn.zaldarix.app.manager.BaseActivity;
import cn.zaldarix.app.net.RequestCallback;
import cn.zaldarix.app.net.HttpClient;
import cn.zaldarix.app.net.UploadCallback;
import cn.zaldarix.app.tools.AppUtil;
import cn.zaldarix.app.tools.ConfirmDialog;
import cn.zaldarix.app.tools.ToolbarUtil;
import cn.zaldarix.app.views.PickerView;

import com.android.volley.VolleyError;
import com.kernal.passport.sdk.utils.Devcode;
import com.megvii.meglive_sdk.callback.FaceLiveListener;
import com.megvii.meglive_sdk.callback.LivenessCallback;
import com.megvii.meglive_sdk.manager.LivenessManager;

import feezu.wcz_lib.utils.DateUtil;
import feezu.wcz_lib.utils.JsonUtil;
import feezu.wcz_lib.utils.LoadingDialog;
import feezu.wcz_lib.utils.LogUtil;
import feezu.wcz_lib.utils.ScreenUtil;
import feezu.wcz_lib.utils.StringUtil;
import feezu.wcz_lib.utils.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.feezu.liuli.timeselector.TimeSelector;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */
public class IDRegisterActivity extends BaseActivity implements FaceLiveListener, LivenessCallback {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Asks whether to abandon verification when the screen was opened from registration;
     * onBackPressed and the toolbar back handler show it without a null check, so
     * setupGiveUpDialog must have run before any back press.
     */
    private ConfirmDialog giveUpDialog;

    /**
     * Starts with this activity as its listener (handled in widgetClick), but showStep and
     * showProgressStep may replace it with an anonymous listener, after which widgetClick's
     * btn_idcard_next case no longer runs for it.
     */
    @Bind(R.id.btn_idcard_next)
    Button btn_idcard_next;
    @Bind(R.id.btn_license_back)
    Button btn_license_back;

    @Bind(R.id.btn_license_next)
    Button btn_license_next;

    /**
     * ID-card page container; in_license and in_othercards are the other two pages, and the
     * navigation helpers switch between them by toggling visibility.
     */
    @Bind(R.id.in_id)
    LinearLayout in_id;
    /**
     * Progress icons of the three-step layout; the handlers set them to id_right, id_wrong,
     * id_selected or id_unselected as each card's state changes.
     */
    @Bind(R.id.iv_progress3_1)
    ImageView iv_progress3_1;
    @Bind(R.id.iv_progress3_2)
    ImageView iv_progress3_2;
    /**
     * switchTab shows exactly one of rl_3 and rl_4 and hides the other.
     */
    @Bind(R.id.rl_3)
    RelativeLayout rl_3;
    @Bind(R.id.rl_4)
    RelativeLayout rl_4;
    /**
     * Progress icons of the four-step layout: ID card, licence, then the extra card.
     */
    @Bind(R.id.iv_progress4_1)
    ImageView iv_progress4_1;
    @Bind(R.id.iv_progress4_2)
    ImageView iv_progress4_2;
    @Bind(R.id.iv_progress4_3)
    ImageView iv_progress4_3;

    /**
     * Holds the two optional text inputs of the extra-card page; loadIntentExtras hides the whole
     * block when neither field flag is "1".
     */
    @Bind(R.id.ll_input)
    LinearLayout ll_input;
    @Bind(R.id.ll_input1)
    LinearLayout ll_input1;
    @Bind(R.id.ll_input2)
    LinearLayout ll_input2;

    /**
     * Markers under the three-step tabs that point at the page now shown; each navigation helper
     * hides one and shows the next.
     */
    @Bind(R.id.iv_tri3_1)
    ImageView iv_tri3_1;
    @Bind(R.id.iv_tri3_2)
    ImageView iv_tri3_2;

    @Bind(R.id.iv_tri4_1)
    ImageView iv_tri4_1;
    @Bind(R.id.iv_tri4_2)
    ImageView iv_tri4_2;
    @Bind(R.id.iv_tri4_3)
    ImageView iv_tri4_3;

    /**
     * area1 is the empty capture prompt and area2 the preview with the retake button; area1 is
     * hidden and area2 shown once an image is captured or a step is restored from server status.
     */
    @Bind(R.id.ll_idcard_area1)
    LinearLayout ll_idcard_area1;
    @Bind(R.id.ll_idcard_area2)
    LinearLayout ll_idcard_area2;
    @Bind(R.id.iv_idcard_re)
    ImageView iv_idcard_re;
    @Bind(R.id.iv_idcard_re_button)
    ImageView iv_idcard_re_button;
    @Bind(R.id.tv_idcard_show_example)
    TextView tv_idcard_show_example;

    @Bind(R.id.ll_license_area1)
    LinearLayout ll_license_area1;
    @Bind(R.id.ll_license_area2)
    LinearLayout ll_license_area2;
    /**
     * Back/next row of the licence page; restored single-card steps hide it and show
     * btn_license_submit instead.
     */
    @Bind(R.id.ll_license_back_next_area)
    LinearLayout ll_license_back_next_area;
    @Bind(R.id.iv_license_re)
    ImageView iv_license_re;
    @Bind(R.id.iv_license_re_button)
    ImageView iv_license_re_button;
    @Bind(R.id.tv_license_show_example)
    TextView tv_license_show_example;

    @Bind(R.id.ll_othercards_area1)
    LinearLayout ll_othercards_area1;
    @Bind(R.id.ll_othercards_area2)
    LinearLayout ll_othercards_area2;
    @Bind(R.id.ll_othercards_back_submit_area)
    LinearLayout ll_othercards_back_submit_area;
    @Bind(R.id.iv_othercards_re)
    ImageView iv_othercards_re;
    @Bind(R.id.iv_othercards_re_button)
    ImageView iv_othercards_re_button;
    @Bind(R.id.tv_othercards_show_example)
    TextView tv_othercards_show_example;

    @Bind(R.id.in_license)
    LinearLayout in_license;
    @Bind(R.id.btn_license_submit)
    Button btn_license_submit;
    @Bind(R.id.btn_othercards_back)
    Button btn_othercards_back;
    @Bind(R.id.btn_othercards_next)
    Button btn_othercards_next;
    @Bind(R.id.btn_othercards_submit)
    Button btn_othercards_submit;
    @Bind(R.id.in_othercards)
    LinearLayout in_othercards;
    /**
     * Tapping this row opens the licence type picker, whose choice also sets driveType.
     */
    @Bind(R.id.rl_license_touch1)
    RelativeLayout rl_license_touch1;
    @Bind(R.id.tv_license_model)
    TextView tv_license_model;

    /**
     * Tapping this row opens the expiry date picker, which writes licenseEffectiveDate.
     */
    @Bind(R.id.rl_license_touch2)
    RelativeLayout rl_license_touch2;
    @Bind(R.id.tv_license_data)
    TextView tv_license_data;

    /**
     * Skips straight to HomeActivity; setupViews hides it when the screen was not opened from
     * registration.
     */
    @Bind(R.id.tv_ignore)
    TextView tv_ignore;

    /**
     * Request codes that onActivityResult switches on: the first two go to CameraActivity,
     * otherRequestCode to the system camera, so the three values must stay distinct.
     */
    private int idRequestCode = 0x77;
    private int licenseRequestCode = 0x78;
    private int otherRequestCode = 0xe9; // 其他证件请求码
    /**
     * Ready flags are set true by the capture handlers and are never reset in this class; the next
     * and submit listeners do nothing while the matching flag is false.
     */
    private boolean idCardReady = false;
    private boolean licenseReady = false;
    private boolean otherCardsReady = false;
    // 身份证基本信息
    private String idCardImagePath = "";
    /**
     * The ID handlers first store the raw OCR name here; the submit methods overwrite it with the
     * sanitized, UTF-8 URL-encoded name that goes into the userName query parameter.
     */
    private String userNameEncoded = "";
    /**
     * Filled by the ID OCR handlers with "1" or "0"; keeps its previous value when the sex field
     * matches neither test.
     */
    private String sex = "0";
    /**
     * Address and nation from ID OCR; they are sent with Uri.encode in the query string, and
     * submitIdAndLicense appends them only when both are non-empty.
     */
    private String householdAddress = "";
    /**
     * Sent as the birthday part only when StringUtil.isDate accepts it; otherwise an empty value
     * is sent.
     */
    private String birthday = "";
    private String nation = "";
    /**
     * Encoded company and department values from the extra-card inputs; they reach the server only
     * in the picType "2" upload that includes the extra card.
     */
    private String companyNameEncoded = "";
    private String deptNameEncoded = "";

    //驾驶证
    private String licenseImagePath = "";
    /**
     * Set together with licenseImagePath when a picType "0" licence result comes back with
     * RESULT_OK; onLicensePhotoTaken previews and recompresses the file at this path.
     */
    private String licensePhotoPath;
    /**
     * 1-based position in licenseTypes; set by the type picker or by licence OCR, which falls back
     * to "0" when the model matches no entry.
     */
    private String driveType = "1";
    /**
     * Expected as yyyy-MM-dd; the submit methods check it with isValidDate and reject it when it
     * lies before today.
     */
    private String licenseEffectiveDate = "";
    /**
     * Built in openOtherCamera as the capture file path and read back after the camera returns;
     * submitAllInfo uploads the file found here.
     */
    private String otherImagePath = "";

    // 是否从注册页面进入
    private boolean isFromRegister;
    /**
     * Become true when a restored step shows the separate submit button; from then on the capture
     * handlers also turn that submit button green.
     */
    private boolean licenseStepStarted = false;
    private boolean otherStepStarted = false;

    /**
     * Seven entries that fill the type picker and that isLicenseTypeValid compares the displayed
     * model against; an entry's index plus one becomes driveType.
     */
    private String[] licenseTypes = new String[]{"", "", "", "", "", "", ""};

    /**
     * Filled from licenseTypes when the type dialog is first built and handed to the picker.
     */
    private List<String> licenseTypeList = null;
    /**
     * Reset each time the type dialog is opened and updated by the picker's onSelect; the confirm
     * button writes it to tv_license_model.
     */
    private String selectedLicenseType = "";
    /**
     * Built once on first use and shown again on later taps, so the picker keeps its list between
     * openings.
     */
    private Dialog licenseTypeDialog = null;
    /**
     * inSampleSize for the preview of system-camera and plain licence photos: each side is divided
     * by 16, so a 4000 x 3000 photo decodes to about 250 x 187 pixels.
     */
    private int sampleSize = 16;
    /**
     * Created lazily in showDatePicker with pattern yyyy-MM-dd and used to parse the picker's
     * result.
     */
    private SimpleDateFormat dateFormat = null;
    private String formattedDate = "";
    private Date selectedDate = null;

    // 其他证件需要上传字段配置，"1" 表示显示对应的输入框
    private String otherPicDesc = "";
    /**
     * "1" shows the matching input on the extra-card page; the Content strings become the input
     * hints and are also the toast text when a required input is left empty.
     */
    private String otherPicFirst = "";
    private String otherPicFirstContent = "";
    private String otherPicSecond = "";
    private String otherPicSecondContent = "";

    // 驾驶证OCR分割后的数据
    private String[] licenseSplitResult;
    // 身份证OCR之后的分割数据
    private String[] idSplitResult;
    /**
     * idNumber comes from licence OCR field 0, idNumberTemp from ID OCR field 5. btn_idcard_next
     * needs idNumberTemp non-empty; when driverLicenseFlag is "1", the number in et_idcard_number
     * must equal idNumber before a check or submission goes ahead.
     */
    private String idNumber, idNumberTemp; // 驾驶证识别出的证件号码，身份证识别出的号码

    /**
     * Read from the extras and sent as userid in every recognition count query; loadIntentExtras
     * runs before setupViews issues the first query.
     */
    private String userId;

    /**
     * "0" selects the three-step flow; "1" and "2" select the four-step flow with an extra card
     * and decide that card's upload key, extras and query string.
     */
    private String picType;

    @Bind(R.id.et_idcard_name)
    EditText et_idcard_name;
    @Bind(R.id.et_idcard_number)
    EditText et_idcard_number;
    @Bind(R.id.et_danwei_name)
    EditText et_danwei_name;
    @Bind(R.id.et_bumen_name)
    EditText et_bumen_name;

    /**
     * "1" just shows the ID page; "4" makes applyUserStatus or applyUserStatusSteps restore a step
     * from the per-card statuses.
     */
    private String userStatus;

    // 已上传证件的图片地址和审核状态
    private String idPicUrl; // 身份证图片地址
    private String licensePicUrl; // 驾驶证图片地址
    private String idPicStatus; // 身份证图片状态
    private String licensePicStatus; // 驾驶证图片状态
    private String workPicUrl; // 工作证图片地址
    private String workPicStatus; // 工作证图片状态
    private String beiqiWorkPicUrl; // 工作证（beiqi）图片地址
    private String beiqiWorkPicStatus; // 工作证（beiqi）图片状态

    // face++
    private String faceSwitch; //是否打开人脸识别
    /**
     * Set to "1" when verification returns result code 1000 and to "0" on any other result; only
     * submitIdAndLicense sends it, and only when the licence is included.
     */
    private String idStatus;//   人证对比之后的结果
    /**
     * Parsed from the count query's "count" field. Until that query returns it stays 0, so checks
     * on remainingCount refuse, while widgetClick's string check on remainingCountStr still passes
     * because the string is null.
     */
    private int remainingCount; //   服务器返回的人脸识别剩余次数
    private String remainingCountStr; //人脸识别次数字符串
    /**
     * Chosen just before the permission check; verifyFace maps 1 to submitIdAndLicense(true,
     * true), 2 to submitAllInfo(true, true, false), 3 to submitIdAndLicense(true, false), 4 to
     * submitAllInfo(true, false, false), and any other value, including the initial 0, to all
     * three cards.
     */
    private int stepType;    // 人脸识别之后决定提交哪些证件
    /**
     * Shared dialog for the liveness flow, shown and hidden through showLoading and
     * dismissLoading; each submit method opens its own dialog in addition to this one.
     */
    private LoadingDialog loadingDialog;

    //face++ other property
    private int licenseMode;    // 为 1 时使用驾驶证识别出的证件号提交
    /**
     * Result code and message joined without a separator, e.g. 3000 and "NO_FACE_FOUND" give
     * "3000NO_FACE_FOUND"; sent as memo when the result is reported.
     */
    private String faceResultMessage;
    private String resultMessage;
    private Integer resultCode;
    /**
     * Name from licence OCR field 1, filled only by handleLicenseBackResult.
     */
    private String licenseName;
    /**
     * Read from the user's licence info; "1" changes the licence example text and requires the
     * typed ID number to match the licence number.
     */
    private String driverLicenseFlag;
    private LivenessManager faceLivenessManager;
    /**
     * Cached request signature together with its expiry in epoch seconds; faceSignature() signs
     * again only once the expiry has passed.
     */
    private String faceSignature = "";
    private long faceSignatureExpiry;   // 签名过期时间（秒），过期后重新签名

    /**
     * Binds the views, reads the launch extras, then builds the UI in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadIntentExtras writes hints and visibility on bound views, so binding has to come
        // first.
        ButterKnife.bind(this);

        // setupViews reads picType, isFromRegister and userId, so the extras must be loaded before
        // it runs.
        loadIntentExtras();
        setupViews();
    }


    /**
     * 初始化启动当前界面所需的参数
     */
    private void loadIntentExtras() {
        Intent intent = getIntent();
        // Without an intent or extras the method returns early and every field keeps its declared
        // initial value.
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // 是否从注册页面进入
        isFromRegister = bundle.getBoolean("isComefromRegist", true);

        //决定显示哪种页面
        picType = bundle.getString("otherPicType", "0");

        // 用户认证状态, picType
        userStatus = bundle.getString("userStatus", "");
        // May be null when the extra is absent; it is still sent as the userid parameter.
        userId = bundle.getString("userId");
        Log.d("", "userid" + userId);

        // 证件图片地址和审核状态
        if (!isFromRegister) {
            // 身份证
            idPicUrl = bundle.getString("url_idpic");
            licensePicUrl = bundle.getString("");
            idPicStatus = bundle.getString("status_idpic");
            licensePicStatus = bundle.getString("");
            // 工作证
            if (picType.equals("1")) {
                workPicUrl = bundle.getString("url_workpic");
                workPicStatus = bundle.getString("status_workpic");
            }
            // 工作证（beiqi）
            else if (picType.equals("2")) {
                beiqiWorkPicUrl = bundle.getString("url_workpic_beiqi");
                beiqiWorkPicStatus = bundle.getString("status_workpic_beiqi");
            }
        }

        // 其他证件
        if (!picType.equals("0")) {
            otherPicDesc = bundle.getString("otherPicDesc", "");
            otherPicFirst = bundle.getString("otherPicFist", "0");
            otherPicFirstContent = bundle.getString("otherPicFistContent", "");
            otherPicSecond = bundle.getString("otherPicSecond", "0");
            otherPicSecondContent = bundle.getString("otherPicSecondContent", "");

            tv_othercards_show_example.setText(otherPicDesc);

            // Four flag combinations set the input layout, e.g. First "1" with Second "0" shows
            // only ll_input1 with otherPicFirstContent as its hint; any other combination leaves
            // the layout as inflated.
            if (otherPicFirst.equals("0") && otherPicSecond.equals("0")) {
                ll_input.setVisibility(View.GONE);
            } else if (otherPicFirst.equals("1") && otherPicSecond.equals("0")) {
                ll_input1.setVisibility(View.VISIBLE);
                ll_input2.setVisibility(View.GONE);
                et_danwei_name.setHint(otherPicFirstContent);
            } else if (otherPicFirst.equals("0") && otherPicSecond.equals("1")) {
                ll_input1.setVisibility(View.GONE);
                ll_input2.setVisibility(View.VISIBLE);
                et_bumen_name.setHint(otherPicSecondContent);
            } else if (otherPicFirst.equals("1") && otherPicSecond.equals("1")) {
                ll_input1.setVisibility(View.VISIBLE);
                ll_input2.setVisibility(View.VISIBLE);
                et_danwei_name.setHint(otherPicFirstContent);
                et_bumen_name.setHint(otherPicSecondContent);
            }
        }
    }

    /**
     * Left empty; all setup is done in onCreate through loadIntentExtras and setupViews.
     */
    @Override
    public void initData() {

    }

    /**
     * Starts the count query, reads the switches from UserManager, configures the toolbar, dialogs
     * and filters, registers every click source with this activity, each of which has a case in
     * widgetClick, and then picks the layout and starting step.
     */
    private void setupViews() {
        // 查询今日人脸识别剩余次数
        queryRecognitionCount(1);

        UserManager.getInstance(this).refresh();
        // faceSwitch and driverLicenseFlag are read right after refresh and later compared with
        // equals.
        faceSwitch = UserManager.getInstance(this).getUserInfo().getFaceSwitch();
        driverLicenseFlag = UserManager.getInstance(this).getLicenseInfo().getDriverLicense();

        // 设置ToolBar
        ToolbarUtil.setup(this, toolbar, R.string.title_authenticate,
                new ToolbarUtil.BackListener() {
                    @Override
                    public void onBack() {
                        // Same rule as onBackPressed: confirm when opened from registration,
                        // otherwise just finish.
                        if (isFromRegister) {
                            giveUpDialog.show();
                        } else {
                            finish();
                        }
                    }
                });

        // The give-up dialog is created here, after the toolbar callback that shows it has been
        // registered; that callback only uses it when tapped.
        setupGiveUpDialog();
        setInputFilters();
        faceLivenessManager = LivenessManager.getInstance();

        // Created once here; showLoading and dismissLoading null-check it because they can also
        // run from network callbacks.
        loadingDialog = new LoadingDialog(this);

        // 身份证上传事件
        tv_idcard_show_example.setOnClickListener(this);
        btn_idcard_next.setOnClickListener(this);

        // 驾驶证上传事件
        tv_license_show_example.setOnClickListener(this);
        btn_license_back.setOnClickListener(this);
        btn_license_next.setOnClickListener(this);
        iv_idcard_re_button.setOnClickListener(this);
        iv_license_re_button.setOnClickListener(this);
        btn_license_submit.setOnClickListener(this);

        // 其他证件上传事件
        btn_othercards_back.setOnClickListener(this);
        tv_othercards_show_example.setOnClickListener(this);
        iv_othercards_re_button.setOnClickListener(this);
        btn_othercards_next.setOnClickListener(this);

        // 跳过按钮事件
        tv_ignore.setOnClickListener(this);

        // 准驾车型和有效期限
        rl_license_touch1.setOnClickListener(this);
        rl_license_touch2.setOnClickListener(this);

        // A returning user gets no skip option, sees the images already uploaded, and has the
        // layout and step restored from the server statuses.
        if (!isFromRegister) {
            tv_ignore.setVisibility(View.GONE);
            loadSavedImages();

            // 初始化界面样式和步骤
            if (picType.equals("0")) {
                switchTab(true);
                applyUserStatus();

                Log.d("", "");
            } else if (picType.equals("1") || picType.equals("2")) {
                switchTab(false);
                applyUserStatusSteps();
                Log.d("", "");
            }
        } else {
            // A first-time user only gets the layout for the picType and starts on the ID page.
            if (picType.equals("0")) {
                switchTab(true);
            } else if (picType.equals("1") || picType.equals("2")) {
                switchTab(false);
                btn_license_next.setText("");
            }
            in_id.setVisibility(View.VISIBLE);
        }

        // driverLicenseFlag "1" asks for the main licence page only; any other value also asks for
        // the attachment.
        if (driverLicenseFlag.equals("1")) {
            tv_license_show_example.setText("只上传驾驶证的正本");
        } else {
            tv_license_show_example.setText("上传驾驶证的正本及附件（请展开拍照）");
        }
    }

    /**
     * 设置输入框的最大输入长度
     */
    private void setInputFilters() {
        // Names and organisation fields are capped at 25 characters and the ID number at 18, the
        // length of a resident identity number.
        InputFilter[] filters25 = StringUtil.createLengthFilters(25);
        InputFilter[] filters18= StringUtil.createLengthFilters(18);
        et_idcard_name.setFilters(filters25);
        et_idcard_number.setFilters(filters18);
        et_danwei_name.setFilters(filters25);
        et_bumen_name.setFilters(filters25);
    }

    /**
     * Confirming leaves for HomeActivity and cancelling only closes the dialog, keeping the user
     * on this screen.
     */
    private void setupGiveUpDialog() {
        View content = View.inflate(this, R.layout.dialog_common_tips, null);
        TextView tv_content = (TextView) content.findViewById(R.id.tv_content_tips);
        // The tab characters indent the first line of the message text.
        tv_content.setText("\t\t\t\t" + getString(R.string.give_up_sure));
        giveUpDialog = new ConfirmDialog(this, false);
        giveUpDialog.setButtonTexts(getString(R.string.give_up_auth), getString(R.string.continue_auth));
        giveUpDialog.init(getString(R.string.auth_renzheng), content, new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                giveUpDialog.dismiss();
                openActivity(IDRegisterActivity.this, HomeActivity.class, null);
            }
        }, new ConfirmDialog.CancelCallback() {
            @Override
            public void onCancel() {
                giveUpDialog.dismiss();
            }
        });
    }

    /**
     * 根据证件审核状态初始化步骤（身份证、驾驶证）
     */
    private void applyUserStatus() {
        // userStatus "1" shows the ID page. For "4": ID "2" with licence "1" restores step 1, ID
        // "1" with licence "2" restores step 2, and both "2" restores step 3; other combinations
        // change nothing.
        if (userStatus.equals("1")) {
            in_id.setVisibility(View.VISIBLE);
        }
        if (userStatus.equals("4")) {
            if (idPicStatus.equals("2") && licensePicStatus.equals("1")) {
                showStep(1);
            }
            if (idPicStatus.equals("1") && licensePicStatus.equals("2")) {
                showStep(2);
            }
            if (idPicStatus.equals("2") && licensePicStatus.equals("2")) {
                showStep(3);
            }
        }
    }

    /**
     * 根据证件审核状态初始化步骤（身份证、驾驶证、其他证件）
     */
    private void applyUserStatusSteps() {
        // For userStatus "4" the (ID, licence, work) statuses select a step: (2,1,1) step 1,
        // (1,2,1) step 2, (1,1,2) step 3, (2,2,2) step 4, (2,2,1) step 5, (2,1,2) step 6, (1,2,2)
        // step 7.
        Log.d("", "888888");
        if (userStatus.equals("1")) {
            btn_license_next.setText("");
            in_id.setVisibility(View.VISIBLE);
        }
        if (userStatus.equals("4")) {
            // The work status may sit in either of the two fields, because loadIntentExtras fills
            // only the pair matching picType; the null checks keep the unfilled pair from being
            // dereferenced.
            if (idPicStatus.equals("2") && licensePicStatus.equals("1") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("1") || workPicStatus != null && workPicStatus.equals("1"))) {
                showProgressStep(1);
                Log.d("", "11111");
            }

            if (idPicStatus.equals("1") && licensePicStatus.equals("2") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("1") || workPicStatus != null && workPicStatus.equals("1"))) {
                showProgressStep(2);
            }

            if (idPicStatus.equals("1") && licensePicStatus.equals("1") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("2") || workPicStatus != null && workPicStatus.equals("2"))) {
                showProgressStep(3);
            }

            if (idPicStatus.equals("2") && licensePicStatus.equals("2") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("2") || workPicStatus != null && workPicStatus.equals("2"))) {
                showProgressStep(4);
            }

            if (idPicStatus.equals("2") && licensePicStatus.equals("2") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("1") || workPicStatus != null && workPicStatus.equals("1"))) {
                showProgressStep(5);
                Log.d("", "2222");
            }

            if (idPicStatus.equals("2") && licensePicStatus.equals("1") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("2") || workPicStatus != null && workPicStatus.equals("2"))) {
                showProgressStep(6);
            }

            if (idPicStatus.equals("1") && licensePicStatus.equals("2") && (beiqiWorkPicStatus != null && beiqiWorkPicStatus.equals("2") || workPicStatus != null && workPicStatus.equals("2"))) {
                showProgressStep(7);
            }
        }
    }

    /**
     * 根据服务器返回的用户状态进行身份认证页面的设置
     */
    private void showStep(int stepNumber) {
        // Restores a three-step layout from review status: 1 re-uploads the ID only, 2 the licence
        // only, and 3 both, through the normal next buttons.
        switch (stepNumber) {
            case 1:
                in_id.setVisibility(View.VISIBLE);
                ll_idcard_area1.setVisibility(View.GONE);
                ll_idcard_area2.setVisibility(View.VISIBLE);
                btn_idcard_next.setText("");

                iv_progress3_1.setImageResource(R.drawable.id_wrong);
                iv_progress3_2.setImageResource(R.drawable.id_right);

                // Replaces the widgetClick route so that a confirmed ID is submitted on its own
                // instead of moving on to the licence page.
                btn_idcard_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (idCardReady) {
                            // stepType 3 makes verifyFace call submitIdAndLicense(true, false)
                            // after a successful check.
                            stepType = 3;
                            if (faceSwitch.equals("1")) {
                                // Requires a positive daily count; with none left the user is told
                                // to try again tomorrow and nothing is sent.
                                if (remainingCount > 0) {
                                    showLoading();
                                    checkCameraPermission();
                                } else {
                                    ToastUtil.show(IDRegisterActivity.this, "今日可识别次数已用完，请您明日再试。");
                                }
                            } else {
                                submitIdAndLicense(true, false);
                            }
                        }
                    }
                });
                break;
            case 2:
                // With licenseMode 1, submitIdAndLicense takes the ID number and name from the
                // licence OCR result, since no ID page is shown on this step.
                licenseMode = 1;
                licenseStepStarted = true;
                in_id.setVisibility(View.GONE);
                in_license.setVisibility(View.VISIBLE);

                ll_license_area2.setVisibility(View.VISIBLE);
                ll_license_area1.setVisibility(View.GONE);

                iv_progress3_1.setImageResource(R.drawable.id_right);
                iv_progress3_2.setImageResource(R.drawable.id_wrong);

                iv_tri3_1.setVisibility(View.GONE);
                iv_tri3_2.setVisibility(View.VISIBLE);

                // The back/next row is swapped for a single submit button because only the licence
                // needs re-uploading.
                ll_license_back_next_area.setVisibility(View.GONE);
                btn_license_submit.setVisibility(View.VISIBLE);

                btn_license_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (licenseReady) {
                            // The licence-only resubmission skips the liveness check and uploads
                            // directly.
                            submitIdAndLicense(false, true);
                        }
                    }
                });
                break;

            // Both cards need re-uploading; the default widgetClick listeners stay in place, so
            // the user goes from the ID page to the licence page and submits there with stepType
            // 1.
            case 3:
                in_id.setVisibility(View.VISIBLE);

                ll_idcard_area2.setVisibility(View.VISIBLE);
                ll_idcard_area1.setVisibility(View.GONE);
                ll_license_area2.setVisibility(View.VISIBLE);
                ll_license_area1.setVisibility(View.GONE);

                iv_progress3_1.setImageResource(R.drawable.id_wrong);
                iv_progress3_2.setImageResource(R.drawable.id_wrong);
                break;
        }
    }

    /**
     * Restores a four-step layout from review status; each case shows the first page that needs
     * work and rebinds the buttons so that only the cards marked for re-upload are submitted.
     */
    private void showProgressStep(int stepNumber) {
        switch (stepNumber) {
            case 1:
                Log.d("", "");
                in_id.setVisibility(View.VISIBLE);
                in_license.setVisibility(View.GONE);
                in_othercards.setVisibility(View.GONE);

                ll_idcard_area1.setVisibility(View.GONE);
                ll_idcard_area2.setVisibility(View.VISIBLE);

                btn_idcard_next.setText("");
                iv_progress4_1.setImageResource(R.drawable.id_wrong);
                iv_progress4_2.setImageResource(R.drawable.id_right);
                iv_progress4_3.setImageResource(R.drawable.id_right);
                btn_idcard_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (idCardReady) {
                            // stepType 4 makes verifyFace call submitAllInfo(true, false, false)
                            // after a successful check.
                            stepType = 4;

                            if (faceSwitch.equals("1")) {
                                if (remainingCount > 0) {
                                    showLoading();
                                    checkCameraPermission();
                                } else {
                                    ToastUtil.show(IDRegisterActivity.this, "今日可识别次数已用完，请您明日再试。");
                                }
                            } else {
                                submitAllInfo(true, false, false);
                            }
                        }
                    }
                });
                break;
            case 2:
                // Licence only: the licence page gets its own submit button and uploads without a
                // liveness check.
                licenseStepStarted = true;

                in_license.setVisibility(View.VISIBLE);
                in_id.setVisibility(View.GONE);
                in_othercards.setVisibility(View.GONE);

                ll_license_back_next_area.setVisibility(View.GONE);
                ll_license_area1.setVisibility(View.GONE);
                ll_license_area2.setVisibility(View.VISIBLE);

                iv_progress4_1.setImageResource(R.drawable.id_right);
                iv_progress4_2.setImageResource(R.drawable.id_wrong);
                iv_progress4_3.setImageResource(R.drawable.id_right);

                iv_tri4_1.setVisibility(View.GONE);
                iv_tri4_2.setVisibility(View.VISIBLE);

                btn_license_submit.setVisibility(View.VISIBLE);
                btn_license_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (licenseReady) {
                            submitAllInfo(false, true, false);
                        }
                    }
                });
                break;

            case 3:
                // Extra card only: otherStepStarted turns the submit button green once the photo
                // is taken.
                otherStepStarted = true;
                in_othercards.setVisibility(View.VISIBLE);
                in_id.setVisibility(View.GONE);
                in_license.setVisibility(View.GONE);

                ll_othercards_area1.setVisibility(View.GONE);
                ll_othercards_area2.setVisibility(View.VISIBLE);
                iv_tri4_3.setVisibility(View.VISIBLE);
                iv_tri4_1.setVisibility(View.GONE);
                iv_tri4_2.setVisibility(View.GONE);
                iv_progress4_1.setImageResource(R.drawable.id_right);
                iv_progress4_2.setImageResource(R.drawable.id_right);
                iv_progress4_3.setImageResource(R.drawable.id_wrong);
                ll_othercards_back_submit_area.setVisibility(View.GONE);
                btn_othercards_submit.setVisibility(View.VISIBLE);

                btn_othercards_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (otherCardsReady) {
                            submitAllInfo(false, false, true);
                        }
                    }
                });
                break;

            // All three cards need work; the default listeners chain ID next to licence next to
            // extra-card next, and widgetClick's btn_othercards_next case sends all three.
            case 4:
                in_id.setVisibility(View.VISIBLE);
                in_license.setVisibility(View.GONE);
                in_othercards.setVisibility(View.GONE);

                ll_idcard_area1.setVisibility(View.GONE);
                ll_idcard_area2.setVisibility(View.VISIBLE);

                iv_progress4_1.setImageResource(R.drawable.id_wrong);
                iv_progress4_2.setImageResource(R.drawable.id_wrong);
                iv_progress4_3.setImageResource(R.drawable.id_wrong);

                ll_license_area1.setVisibility(View.GONE);
                ll_license_area2.setVisibility(View.VISIBLE);
                ll_othercards_area1.setVisibility(View.GONE);
                ll_othercards_area2.setVisibility(View.VISIBLE);
                btn_license_next.setText("");
                break;

            // ID and licence need work: the ID page keeps its default listener, which moves on to
            // the licence page, and btn_license_next is rebound to the check-then-submit path with
            // stepType 2.
            case 5:
                in_id.setVisibility(View.VISIBLE);
                in_license.setVisibility(View.GONE);
                in_othercards.setVisibility(View.GONE);

                ll_idcard_area1.setVisibility(View.GONE);
                ll_idcard_area2.setVisibility(View.VISIBLE);

                iv_progress4_1.setImageResource(R.drawable.id_wrong);
                iv_progress4_2.setImageResource(R.drawable.id_wrong);
                iv_progress4_3.setImageResource(R.drawable.id_right);


                ll_license_area1.setVisibility(View.GONE);
                ll_license_area2.setVisibility(View.VISIBLE);

                btn_license_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (licenseReady) {
                            stepType = 2;
                            if (!StringUtil.isEmpty(driverLicenseFlag) && driverLicenseFlag.equals("1") &&
                                    !et_idcard_number.getText().toString().equals(idNumber)) {
                                loadingDialog.dismiss();
                                ToastUtil.show(getApplicationContext(), "");
                            } else {
                                if (faceSwitch.equals("1")) {
                                    if (remainingCount > 0) {
                                        showLoading();
                                        checkCameraPermission();
                                    } else {
                                        ToastUtil.show(IDRegisterActivity.this, "今日可识别次数已用完，请您明日再试。");
                                    }
                                } else {
                                    submitAllInfo(true, true, false);
                                }
                            }
                        }
                    }
                });
                break;

            // ID and extra card need work: ID next skips the licence page, back returns to the ID
            // page, and extra-card next submits those two cards without a liveness check.
            case 6:
                in_id.setVisibility(View.VISIBLE);

                ll_idcard_area1.setVisibility(View.GONE);
                ll_idcard_area2.setVisibility(View.VISIBLE);
                ll_othercards_area1.setVisibility(View.GONE);
                ll_othercards_area2.setVisibility(View.VISIBLE);

                iv_progress4_1.setImageResource(R.drawable.id_wrong);
                iv_progress4_2.setImageResource(R.drawable.id_right);
                iv_progress4_3.setImageResource(R.drawable.id_wrong);

                btn_idcard_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (idCardReady) {
                            in_id.setVisibility(View.GONE);
                            in_othercards.setVisibility(View.VISIBLE);
                            iv_tri4_1.setVisibility(View.GONE);
                            iv_tri4_3.setVisibility(View.VISIBLE);
                        }
                    }
                });

                btn_othercards_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        in_othercards.setVisibility(View.GONE);
                        in_id.setVisibility(View.VISIBLE);
                        iv_tri4_3.setVisibility(View.GONE);
                        iv_tri4_1.setVisibility(View.VISIBLE);
                    }
                });

                btn_othercards_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (otherCardsReady) {
                            submitAllInfo(true, false, true);
                        }
                    }
                });
                break;

            // Licence and extra card need work: the licence submit button acts as a next button to
            // the extra-card page, and the extra-card next button uploads both without a liveness
            // check.
            case 7:
                licenseStepStarted = true;
                in_id.setVisibility(View.GONE);
                in_license.setVisibility(View.VISIBLE);
                in_othercards.setVisibility(View.GONE);

                ll_license_area1.setVisibility(View.GONE);
                ll_license_area2.setVisibility(View.VISIBLE);

                ll_othercards_area1.setVisibility(View.GONE);
                ll_othercards_area2.setVisibility(View.VISIBLE);

                iv_progress4_1.setImageResource(R.drawable.id_right);
                iv_progress4_2.setImageResource(R.drawable.id_wrong);
                iv_progress4_3.setImageResource(R.drawable.id_wrong);

                iv_tri4_1.setVisibility(View.GONE);
                iv_tri4_2.setVisibility(View.VISIBLE);

                ll_license_back_next_area.setVisibility(View.GONE);
                btn_license_submit.setVisibility(View.VISIBLE);
                btn_license_submit.setText("");

                btn_license_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (licenseReady) {
                            in_license.setVisibility(View.GONE);
                            in_othercards.setVisibility(View.VISIBLE);
                            iv_tri4_2.setVisibility(View.GONE);
                            iv_tri4_3.setVisibility(View.VISIBLE);
                        }
                    }
                });

                btn_othercards_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (otherCardsReady) {
                            submitAllInfo(false, true, true);
                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * 得到保存的图片并显示
     */
    private void loadSavedImages() {
        // Each stored image is loaded only when its URL is non-empty; the extra-card preview comes
        // from the work-card URL that matches picType.
        if (!StringUtil.isEmpty(idPicUrl)) {
            AppUtil.loadImage(this, idPicUrl, iv_idcard_re);
            Log.d("", "" + idPicUrl);
        }

        if (!StringUtil.isEmpty(licensePicUrl)) {
            AppUtil.loadImage(this, licensePicUrl, iv_license_re);
        }

        if (picType.equals("1")) {
            if (!StringUtil.isEmpty(workPicUrl)) {
                AppUtil.loadImage(this, workPicUrl, iv_othercards_re);
            }
        } else if (picType.equals("2")) {
            if (!StringUtil.isEmpty(beiqiWorkPicUrl)) {
                AppUtil.loadImage(this, beiqiWorkPicUrl, iv_othercards_re);
            }
        }
    }

    /**
     * 切换界面样式
     */
    private void switchTab(boolean threeSteps) {
        // true selects the three-step tab strip, false the four-step one.
        if (threeSteps) {
            rl_3.setVisibility(View.VISIBLE);
            rl_4.setVisibility(View.GONE);
        } else {
            rl_3.setVisibility(View.GONE);
            rl_4.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Default click handling for every view registered with this activity in setupViews; buttons
     * that showStep or showProgressStep rebound no longer arrive here.
     */
    @Override
    public void widgetClick(View view) {
        switch (view.getId()) {
            case R.id.btn_idcard_next:  // 身份证的拍照后的下一步操作
                // Nothing happens until an ID image has come back from the camera.
                if (!idCardReady) {
                    return;
                }

                // The OCR number must be present before the user may leave the ID page; picType
                // decides which progress strip is advanced.
                if (!StringUtil.isEmpty(idNumberTemp)) {
                    if (picType.equals("0")) {
                        stepIdToLicenseCamera();
                    } else if (picType.equals("1") || picType.equals("2")) {
                        stepIdToLicenseFromId();
                    }
                } else {
                    ToastUtil.show(this, "");
                }
                break;

            case R.id.tv_idcard_show_example:
            case R.id.iv_idcard_re_button:
                openIdCamera();
                break;

            case R.id.btn_license_back:
                // Both back paths return to the ID page; they differ only in which tab markers and
                // progress icon they update.
                if (picType.equals("0")) {
                    backFromId();
                } else if (picType.equals("1") || picType.equals("2")) {
                    backFromLicense();
                }
                break;

            case R.id.btn_license_next:
                if (!licenseReady) {
                    return;
                }

                if (picType.equals("0")) {
                    // Final three-step submission; stepType 1 makes verifyFace send both cards
                    // after a successful check.
                    stepType = 1;
                    if (!StringUtil.isEmpty(driverLicenseFlag) && driverLicenseFlag.equals("1") &&
                            !et_idcard_number.getText().toString().equals(idNumber)) {
                        loadingDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "");
                    } else {
                        if (faceSwitch.equals("1")) {
                            // Only an explicit count of "0" blocks the check here, so a count that
                            // has not arrived yet lets it go ahead.
                            if ("0".equals(remainingCountStr)) {
                                ToastUtil.show(this, "今日可识别次数已用完，请您明日再试。");
                                return;
                            }
                            showLoading();
                            checkCameraPermission();
                        } else {
                            submitIdAndLicense(true, true);
                        }
                    }
                }
                // 进入其他证件页面
                else if (picType.equals("1") || picType.equals("2")) {
                    goToOtherCards();
                }
                break;

            case R.id.tv_license_show_example:
            case R.id.iv_license_re_button:
                openLicenseCamera();
                break;

            // Intentionally empty: this button's working listeners are set by showStep and
            // showProgressStep.
            case R.id.btn_license_submit:
                break;

            case R.id.btn_othercards_back:
                backFromOtherCards();
                break;

            case R.id.tv_othercards_show_example:
            case R.id.iv_othercards_re_button:
                openOtherCamera();
                break;

            case R.id.rl_license_touch1:
                showLicenseTypeDialog();
                break;

            case R.id.rl_license_touch2:
                showDatePicker();
                break;

            case R.id.tv_ignore:
                openActivity(this, HomeActivity.class, null);
                break;

            // Final four-step submission of all three cards; stepType is not set here, so
            // verifyFace uses whatever value it last held.
            case R.id.btn_othercards_next:
                if (otherCardsReady) {
                    if (!StringUtil.isEmpty(driverLicenseFlag) && driverLicenseFlag.equals("1") &&
                            !et_idcard_number.getText().toString().equals(idNumber)) {
                        loadingDialog.dismiss();
                        ToastUtil.show(getApplicationContext(), "");
                    } else {
                        if (faceSwitch.equals("1")) {
                            if (remainingCount > 0) {
                                showLoading();
                                checkCameraPermission();
                            } else {
                                ToastUtil.show(IDRegisterActivity.this, "今日可识别次数已用完，请您明日再试。");
                            }
                        } else {
                            submitAllInfo(true, true, true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 驾驶证有效期  PickerDialog
     */
    private void showDatePicker() {
        // The formatter is created once and reused for parsing every picked date.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }

        Calendar calendar = Calendar.getInstance();
        Date date = new Date();

        calendar.setTime(date);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(date);
        // The picker allows dates from today up to fifty years ahead.
        endCalendar.add(Calendar.YEAR, 50);
        String currentTime = DateUtil.format(calendar.getTime(), "yyyy-MM-dd HH:mm");
        String endTime = DateUtil.format(endCalendar.getTime(), "yyyy-MM-dd HH:mm");

        TimeSelector timeSelector = new TimeSelector(this, new TimeSelector.ResultHandler() {
            @Override
            public void handle(String time) {
                try {
                    // If parsing fails the exception is only printed and selectedDate keeps its
                    // previous value, which is what gets formatted next.
                    selectedDate = dateFormat.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //格式化日期
                formattedDate = DateUtil.format(selectedDate, "yyyy-MM-dd");
                // The formatted yyyy-MM-dd string is both submitted and displayed.
                licenseEffectiveDate = formattedDate;
                tv_license_data.setText(formattedDate);
            }
        }, currentTime, endTime);
        timeSelector.setTitle("请选择到期时间");
        timeSelector.setNextBtTip("");
        timeSelector.setIsLoop(false);
        timeSelector.setMode(TimeSelector.MODE.YMD);
        timeSelector.show();
    }

    /**
     * 比较两个时间的大小
     */
    private int compareDate(String d1, String d2, DateFormat fmt) {
        // Returns 1, -1 or 0 as d1 is after, before or equal to d2; a parse failure also returns
        // 0, which is why the submit methods run isValidDate before calling it.
        try {
            Date dt1 = fmt.parse(d1);
            Date dt2 = fmt.parse(d2);

            if (dt1.getTime() > dt2.getTime()) {
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The dialog is built once and only shown again on later taps; each opening first clears
     * selectedLicenseType.
     */
    private void showLicenseTypeDialog() {
        selectedLicenseType = "";

        if (licenseTypeDialog != null) {
            licenseTypeDialog.show();
        } else {
            licenseTypeDialog = new Dialog(this, R.style.time_dialog2);
            licenseTypeDialog.setContentView(R.layout.dialog_license_type);
            Window window = licenseTypeDialog.getWindow();
            // Makes the dialog a full-width sheet anchored to the bottom of the screen.
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = ScreenUtil.getInstance(this).getWidth();
            wl.gravity = Gravity.BOTTOM;
            window.setAttributes(wl);
            TextView cancelTv = (TextView) licenseTypeDialog.findViewById(R.id.tv_cancel1);
            TextView sureTv = (TextView) licenseTypeDialog.findViewById(R.id.tv_sure1);

            PickerView licenseTypePicker = (PickerView) licenseTypeDialog.findViewById(R.id.pv_station_list);
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    licenseTypeDialog.dismiss();
                }
            });

            sureTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    licenseTypeDialog.dismiss();
                    tv_license_model.setText(selectedLicenseType);

                    // Stores the 1-based position of the chosen entry as driveType, e.g. the third
                    // entry gives "3".
                    for (int i = 0; i < licenseTypes.length; i++) {
                        if (licenseTypes[i] == selectedLicenseType) {
                            driveType = "" + (i + 1);
                        }
                    }
                    // Choosing a type leads straight into the expiry date picker.
                    showDatePicker();
                }
            });

            licenseTypePicker.setOnSelectListener(new PickerView.OnSelectListener() {
                @Override
                public void onSelect(String text) {
                    selectedLicenseType = text;
                }
            });

            if (licenseTypeList == null) {
                licenseTypeList = new ArrayList<>();
            } else {
                licenseTypeList.clear();
            }

            for (int i = 0; i < licenseTypes.length; i++) {
                licenseTypeList.add(licenseTypes[i]);
            }

            licenseTypePicker.setData(licenseTypeList);
            // The picker opens on its first entry each time the list is built.
            licenseTypePicker.setSelected(0);
            licenseTypeDialog.show();
        }
    }

    /**
     * 提交身份证、驾驶证和其他证件信息
     */
    private void submitAllInfo(boolean withIdCard, boolean withLicense, boolean withOtherCard) {
        // Validates each requested card in turn; every failure closes the local dialog, shows a
        // toast and returns before any network call. Files and simple fields go into params as the
        // multipart body, while the name, company and department go URL-encoded into the query
        // string.
        final LoadingDialog loading = new LoadingDialog(this, "");
        loading.setCancelable(false);
        loading.show();

        final Map<String, Object> params = new HashMap<>();
        // 用户的身份证信息
        if (withIdCard) {
            // A missing file, for example one deleted after capture, stops the submission and asks
            // the user to scan again.
            File file_idpic = new File(idCardImagePath);
            if (file_idpic.exists()) {
                params.put("", file_idpic);
            } else {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "身份证图片不存在或者已被删除，请重新扫描！");
                return;
            }

            // 用户的身份证号码
            if (StringUtil.isEmpty(et_idcard_number.getText().toString())) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "身份证号码不能为空！");
                return;
            } else {
                params.put("credentials", et_idcard_number.getText().toString());
                params.put("", sex);
                params.put("birthday", StringUtil.isDate(birthday) ? birthday : "");

                // 用户的姓名
                if (StringUtil.isEmpty(et_idcard_name.getText().toString())) {
                    loading.dismiss();
                    ToastUtil.show(getApplicationContext(), "姓名不能为空！");
                    return;
                } else {
                    try {
                        // The name is sanitized and URL-encoded as UTF-8 because it is placed in
                        // the query string rather than in params.
                        userNameEncoded = URLEncoder.encode(StringUtil.sanitize(et_idcard_name.getText().toString()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 用户的驾驶证信息
        if (withLicense) {
            File file_licensepic = new File(licenseImagePath);
            if (file_licensepic.exists()) {
                params.put("", file_licensepic);
            } else {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "驾驶证图片不存在或者已被删除，请重新扫描！");
                return;
            }
            // driveType must be set and the displayed model must equal one of the licenseTypes
            // entries.
            if (StringUtil.isEmpty(driveType) || !isLicenseTypeValid()) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "");
                return;
            } else {
                params.put("driveType", driveType);
            }

            if (StringUtil.isEmpty(licenseEffectiveDate) || !isValidDate(licenseEffectiveDate)) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "请选择驾照到期日期！");
                return;
            } else {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // Today is formatted with the same pattern and compared to the expiry; r is 1 only
                // when today is later, so an expiry equal to today is accepted.
                int r = compareDate(format.format(new Date()), licenseEffectiveDate, format);
                if (r == 1) {
                    loading.dismiss();
                    ToastUtil.show(getApplicationContext(), "驾照到期日期不能小于当前日期！");
                    return;
                } else {
                    params.put("effective", licenseEffectiveDate);
                }
            }
        }

        // 用户的其他证件照
        if (withOtherCard) {
            File file_otherspic = new File(otherImagePath);
            if (file_otherspic.exists()) {
                // The extra image's form key depends on picType.
                if (picType.equals("1")) {
                    params.put("mavenPic", file_otherspic);
                } else if (picType.equals("2")) {
                    params.put("othersPicture", file_otherspic);
                }
            } else {
                loading.dismiss();
                if (picType.equals("1")) {
                    ToastUtil.show(getApplicationContext(), "工作证图片不存在或者已被删除，请重新拍摄！");
                } else if (picType.equals("2")) {
                    ToastUtil.show(getApplicationContext(), "其它证件图片不存在或者已被删除，请重新拍摄！");
                }
                return;
            }

            try {
                // When both flags are "0" no text input is required.
                if (otherPicFirst.equals("0") && otherPicSecond.equals("0")) {

                } else if (otherPicFirst.equals("1") && otherPicSecond.equals("0")) {
                    if (StringUtil.isEmpty(et_danwei_name.getText().toString())) {
                        loading.dismiss();
                        ToastUtil.show(getApplicationContext(), otherPicFirstContent + "");
                        return;
                    } else {
                        companyNameEncoded = URLEncoder.encode(StringUtil.sanitize(et_danwei_name.getText().toString()), "UTF-8");
                    }
                } else if (otherPicFirst.equals("0") && otherPicSecond.equals("1")) {
                    if (StringUtil.isEmpty(et_bumen_name.getText().toString())) {
                        loading.dismiss();
                        ToastUtil.show(getApplicationContext(), otherPicSecondContent + "");
                        return;
                    } else {
                        deptNameEncoded = URLEncoder.encode(StringUtil.sanitize(et_bumen_name.getText().toString()), "UTF-8");
                    }
                } else if (otherPicFirst.equals("1") && otherPicSecond.equals("1")) {
                    if (StringUtil.isEmpty(et_danwei_name.getText().toString())) {
                        loading.dismiss();
                        ToastUtil.show(getApplicationContext(), otherPicFirstContent + "");
                        return;
                    } else {
                        companyNameEncoded = URLEncoder.encode(StringUtil.sanitize(et_danwei_name.getText().toString()), "UTF-8");
                    }

                    if (StringUtil.isEmpty(et_bumen_name.getText().toString())) {
                        loading.dismiss();
                        ToastUtil.show(getApplicationContext(), otherPicSecondContent + "");
                        return;
                    } else {
                        deptNameEncoded = URLEncoder.encode(StringUtil.sanitize(et_bumen_name.getText().toString()), "UTF-8");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // On success the screen closes; on failure or a network error params is cleared and the
        // user stays on the page to retry.
        UploadCallback callback = new UploadCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "");
                finish();
            }

            @Override
            public void onFailure(String errorInfo) {
                params.clear();
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), errorInfo);
            }

            @Override
            public void onError(VolleyError error) {
                params.clear();
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "");
            }
        };

        // Only picType "2" with the extra card sends company and department; neither branch
        // matches picType "0", so nothing is uploaded for it.
        if (picType.equals("1")) {
            HttpClient.upload(this, ApiUrls.SUBMIT_URL + "?userName=" + userNameEncoded +
                    "&householdAddress=" + Uri.encode(householdAddress) + "&nation=" + Uri.encode(nation), params, callback);
        } else if (picType.equals("2")) {
            if (withOtherCard) {
                HttpClient.upload(this, ApiUrls.SUBMIT_URL + "?userName=" + userNameEncoded +
                        "&uploadPicCompany=" + companyNameEncoded + "&uploadPicDept=" + deptNameEncoded +
                        "&householdAddress=" + Uri.encode(householdAddress) + "&nation=" + Uri.encode(nation), params, callback);
            } else {
                HttpClient.upload(this, ApiUrls.SUBMIT_URL + "?userName=" + userNameEncoded +
                        "&householdAddress=" + Uri.encode(householdAddress) + "&nation=" + Uri.encode(nation), params, callback);
            }
        }
    }

    /**
     * 提交身份证和驾驶证信息
     */
    private void submitIdAndLicense(boolean withIdCard, boolean withLicense) {
        // Submission for the three-step flow; it follows the same validation order as
        // submitAllInfo, adds the licenceMode 1 identity override and sends idStatus with the
        // licence.
        final LoadingDialog loading = new LoadingDialog(this, "");
        loading.setCancelable(false);
        loading.show();

        final Map<String, Object> params = new HashMap<>();
        // 用户的身份证信息
        if (withIdCard) {
            File file_idpic = new File(idCardImagePath);
            if (file_idpic.exists()) {
                params.put("", file_idpic);
            } else {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "身份证图片不存在或者已被删除，请重新扫描！");
                return;
            }

            // 用户的身份证号码
            if (StringUtil.isEmpty(et_idcard_number.getText().toString())) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "身份证号码不能为空！");
                return;
            } else {
                params.put("credentials", et_idcard_number.getText().toString());
                params.put("", sex);
                // Invalid birthdays are sent as an empty value instead of stopping the submission.
                params.put("birthday", StringUtil.isDate(birthday) ? birthday : "");

                // 用户的姓名
                try {
                    if (StringUtil.isEmpty(et_idcard_name.getText().toString())) {
                        loading.dismiss();
                        ToastUtil.show(getApplicationContext(), "姓名不能为空！");
                        return;
                    } else {
                        userNameEncoded = URLEncoder.encode(StringUtil.sanitize(et_idcard_name.getText().toString()), "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // 用户的驾驶证信息
        if (withLicense) {
            // 用户的姓名
            if (licenseMode == 1) {
                // Uses the number and name from licence OCR; this branch runs after the ID block,
                // so when both are included the licence values replace credentials and
                // userNameEncoded.
                params.put("credentials", idNumber);
                try {
                    if (StringUtil.isEmpty(licenseName)) {
                        loading.dismiss();
                        ToastUtil.show(getApplicationContext(), "姓名不能为空！");
                        return;
                    } else {
                        userNameEncoded = URLEncoder.encode(StringUtil.sanitize(licenseName), "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            File file_licensepic = new File(licenseImagePath);
            if (file_licensepic.exists()) {
                params.put("", file_licensepic);
            } else {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "驾驶证图片不存在或者已被删除，请重新扫描！");
                return;
            }
            if (StringUtil.isEmpty(driveType) || !isLicenseTypeValid()) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "");
                return;
            } else {
                params.put("driveType", driveType);
            }

            if (StringUtil.isEmpty(licenseEffectiveDate) || !isValidDate(licenseEffectiveDate)) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "请选择驾照到期日期！");
                return;
            } else {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                int r = compareDate(format.format(new Date()), licenseEffectiveDate, format);
                if (r == 1) {
                    loading.dismiss();
                    ToastUtil.show(getApplicationContext(), "驾照到期日期不能小于当前日期！");
                    return;
                } else {
                    params.put("effective", licenseEffectiveDate);
                    // idStatus carries the last liveness result, or null if no check has run.
                    params.put("idStatus", idStatus);
                }
            }
        }

        UploadCallback callback = new UploadCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "");
                finish();
            }

            @Override
            public void onFailure(String errorInfo) {
                params.clear();
                loading.dismiss();
                // Both branches show the server's message unchanged.
                if (errorInfo.equals("驾驶证审核未通过")) {
                    ToastUtil.show(getApplicationContext(), errorInfo);
                } else {
                    ToastUtil.show(getApplicationContext(), errorInfo);
                }
            }

            @Override
            public void onError(VolleyError error) {
                params.clear();
                loading.dismiss();
                ToastUtil.show(getApplicationContext(), "");
            }
        };

        // Address and nation are appended only when both are non-empty; otherwise only the name is
        // sent in the query.
        if (!StringUtil.isEmpty(householdAddress) && !StringUtil.isEmpty(nation)) {
            HttpClient.upload(this, ApiUrls.SUBMIT_URL + "?userName=" + userNameEncoded +
                    "&householdAddress=" + Uri.encode(householdAddress) + "&nation=" + Uri.encode(nation), params, callback);
        } else {
            HttpClient.upload(this, ApiUrls.SUBMIT_URL + "?userName=" + userNameEncoded, params, callback);
        }
    }

    /**
     * True when the displayed model text equals one of the licenseTypes entries.
     */
    private boolean isLicenseTypeValid() {
        for (int i = 0; i < licenseTypes.length; i++) {
            if (licenseTypes[i].equals(tv_license_model.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 日期验证
     */
    private boolean isValidDate(String str) {
        // Non-lenient parsing rejects values such as month 13 or day 32 instead of rolling them
        // into the next year or month.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            dateFormat.setLenient(false);
            dateFormat.parse(str);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    /**
     * Opens CameraActivity for the ID card; its result comes back to onActivityResult with
     * idRequestCode and result code 1.
     */
    private void openIdCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("", 2);
        intent.putExtra("devcode", Devcode.devcode);
        intent.putExtra("flag", 0);
        startActivityForResult(intent, idRequestCode);
    }

    /**
     * Opens CameraActivity for the licence; results arrive with RESULT_OK or result code 2 under
     * licenseRequestCode.
     */
    private void openLicenseCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("", 5);
        intent.putExtra("devcode", Devcode.devcode);
        intent.putExtra("flag", 0);
        startActivityForResult(intent, licenseRequestCode);
    }

    /**
     * Uses the system camera with EXTRA_OUTPUT pointing at otherPic.png in a directory on external
     * storage, so each capture overwrites the previous file and the camera returns no bitmap.
     */
    private void openOtherCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        otherImagePath = Environment.getExternalStorageDirectory().toString() + "";
        File otherPicsPath = new File(otherImagePath);

        if (!otherPicsPath.exists()) {
            // If the directory cannot be created the camera is not opened.
            if (!otherPicsPath.mkdirs()) {
                ToastUtil.show(getApplicationContext(), "otherPicsPath is null.");
                return;
            }
        }

        File origFile = new File(otherImagePath, "otherPic.png");
        // otherImagePath changes from the directory to the full file path that
        // onOtherCardsPhotoTaken and submitAllInfo read.
        otherImagePath = otherImagePath + "otherPic.png";
        Uri camUri = Uri.fromFile(origFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(intent, otherRequestCode);
    }

    /**
     * Returns from the extra-card page to the licence page; the progress icon falls back to
     * unselected only when no extra photo exists yet and this is not a status "4" resubmission.
     */
    private void backFromOtherCards() {
        in_license.setVisibility(View.VISIBLE);
        in_othercards.setVisibility(View.GONE);

        iv_tri4_3.setVisibility(View.GONE);
        iv_tri4_2.setVisibility(View.VISIBLE);

        if (!otherCardsReady && !userStatus.equals("4")) {
            iv_progress4_3.setImageResource(R.drawable.id_unselected);
        }
    }

    /**
     * Four-step back from the licence page to the ID page, with the same rule for resetting the
     * licence icon.
     */
    private void backFromLicense() {
        in_id.setVisibility(View.VISIBLE);
        in_license.setVisibility(View.GONE);

        iv_tri4_1.setVisibility(View.VISIBLE);
        iv_tri4_2.setVisibility(View.GONE);

        if (!licenseReady && !userStatus.equals("4")) {
            iv_progress4_2.setImageResource(R.drawable.id_unselected);
        }
    }

    /**
     * Three-step back from the licence page; the licence icon falls back to unselected when no
     * licence has been captured and this is not a resubmission.
     */
    private void backFromId() {
        in_id.setVisibility(View.VISIBLE);
        in_license.setVisibility(View.GONE);

        iv_tri3_1.setVisibility(View.VISIBLE);
        iv_tri3_2.setVisibility(View.GONE);

        if (!licenseReady && !userStatus.equals("4")) {
            iv_progress3_2.setImageResource(R.drawable.id_unselected);
        }
    }

    /**
     * 进入其他证件页面
     */
    private void goToOtherCards() {
        in_license.setVisibility(View.GONE);
        in_othercards.setVisibility(View.VISIBLE);

        iv_tri4_2.setVisibility(View.GONE);
        iv_tri4_3.setVisibility(View.VISIBLE);

        if (!otherCardsReady && !userStatus.equals("4")) {
            iv_progress4_3.setImageResource(R.drawable.id_selected);
        }
    }

    /**
     * Four-step move from the ID page to the licence page.
     */
    private void stepIdToLicenseFromId() {
        in_id.setVisibility(View.GONE);
        in_license.setVisibility(View.VISIBLE);

        iv_tri4_1.setVisibility(View.GONE);
        iv_tri4_2.setVisibility(View.VISIBLE);

        if (!licenseReady && !userStatus.equals("4")) {
            iv_progress4_2.setImageResource(R.drawable.id_selected);
        }
    }

    /**
     * Three-step move from the ID page to the licence page.
     */
    private void stepIdToLicenseCamera() {
        in_id.setVisibility(View.GONE);
        in_license.setVisibility(View.VISIBLE);

        iv_tri3_1.setVisibility(View.GONE);
        iv_tri3_2.setVisibility(View.VISIBLE);

        if (!licenseReady && !userStatus.equals("4")) {
            iv_progress3_2.setImageResource(R.drawable.id_selected);
        }
    }

    /**
     * 从扫描证件或拍照界面返回之后调用相应的处理方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 身份认证
        if (requestCode == idRequestCode && resultCode == 1) {
            if (picType.equals("0")) {
                handleIdCardResult(data);
            } else if (picType.equals("1") || picType.equals("2")) {
                handleIdCardResultWithStatus(data);
            }
        }
        // 驾驶证
        else if (requestCode == licenseRequestCode && resultCode == RESULT_OK) {
            if (picType.equals("0")) {
                // In the three-step flow a RESULT_OK licence result carries only an image path and
                // no OCR text, so both path fields are set and the photo is shown without parsing.
                licenseImagePath = licensePhotoPath = data.getStringExtra("fullPagePath");
                onLicensePhotoTaken();
            } else if (picType.equals("1") || picType.equals("2")) {
                handleLicenseResult(data);
            }
        }
        // 其他证件
        else if (requestCode == otherRequestCode) {
            if (resultCode == RESULT_OK) {
                onOtherCardsPhotoTaken();
            }
        }

        // 驾驶证扫描返回结果码 2
        else if (requestCode == licenseRequestCode && resultCode == 2) {
            // Result code 2 carries licence OCR text; the three-step flow also keeps the licence
            // name for licenseMode 1.
            if (picType.equals("0")) {
                handleLicenseBackResult(data);
            } else if (picType.equals("1") || picType.equals("2")) {
                handleLicenseResult(data);
            }
        }
    }

    /**
     * 当其他证件拍照之后调用的回调方法,加载其他证件照片并显示
     */
    private void onOtherCardsPhotoTaken() {
        // Shows a 1/16-scale preview, marks the extra card ready, then decodes again at half size
        // and overwrites the file, shrinking the image that submitAllInfo uploads.
        ll_othercards_area1.setVisibility(View.GONE);
        ll_othercards_area2.setVisibility(View.VISIBLE);
        iv_progress4_3.setImageResource(R.drawable.id_right);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(otherImagePath, options);
        iv_othercards_re.setImageBitmap(bitmap);

        btn_othercards_next.setBackgroundResource(R.drawable.touch_bg_green);
        otherCardsReady = true;

        if (otherStepStarted) {
            btn_othercards_submit.setBackgroundResource(R.drawable.touch_bg_green);
        }

        BitmapFactory.Options options0 = buildDecodeOptions(2);
        Bitmap bm0 = BitmapFactory.decodeFile(otherImagePath, options0);
        saveBitmap(bm0, otherImagePath);
    }

    /**
     * 得到驾驶证OCR扫描之后的数据并显示
     */
    private void handleLicenseResult(Intent data) {
        // idNumber is cleared first so a number from an earlier scan cannot survive a failed
        // parse.
        idNumber = "";
        String splitResult = data.getStringExtra("recogResult");
        Log.i("result--4", "" + splitResult);
        licenseImagePath = data.getStringExtra("fullPagePath");
        // At least 10 comma-separated fields are needed: field 0 holds the number, field 6 the
        // vehicle class and field 9 the expiry with its label stripped.
        if (!StringUtil.isEmpty(splitResult) && splitResult != null && splitResult.split(",").length >= 10) {
            licenseSplitResult = splitResult.split(",");
            idNumber = licenseSplitResult[0].replace("", "");
            Log.d("", "" + idNumber);
            tv_license_model.setText(licenseSplitResult[6].replace("", ""));

            tv_license_data.setText(licenseSplitResult[9].replace("有效截止日期:", ""));
            // The class text is tested in order and the first match wins, giving "1" to "7", or
            // "0" when nothing matches.
            driveType = (licenseSplitResult[6].contains("")) ? "1" : (licenseSplitResult[6].contains("")) ? "2" : (licenseSplitResult[6].contains("")) ? "3"
                    : (licenseSplitResult[6].contains("")) ? "4" : (licenseSplitResult[6].contains("")) ? "5"
                    : (licenseSplitResult[6].contains("")) ? "6" : (licenseSplitResult[6].contains("")) ? "7" : "0";
            licenseEffectiveDate = licenseSplitResult[9].replace("有效截止日期:", "");
        }

        // The preview and ready flag are set even when OCR parsing failed, so the user can still
        // continue after editing the type and date by hand.
        ll_license_area1.setVisibility(View.GONE);
        ll_license_area2.setVisibility(View.VISIBLE);
        iv_progress4_2.setImageResource(R.drawable.id_right);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(licenseImagePath, options);
        iv_license_re.setImageBitmap(bitmap);
        btn_license_next.setBackgroundResource(R.drawable.touch_bg_green);

        licenseReady = true;
        if (licenseStepStarted) {
            btn_license_submit.setBackgroundResource(R.drawable.touch_bg_green);
        }
    }

    /**
     * 驾驶证拍照之后加载并显示
     */
    private void onLicensePhotoTaken() {
        // Handles a three-step licence capture that has no OCR data: preview at 1/16 scale, mark
        // ready, then recompress the file at half size.
        ll_license_area1.setVisibility(View.GONE);
        ll_license_area2.setVisibility(View.VISIBLE);
        iv_progress3_2.setImageResource(R.drawable.id_right);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(licensePhotoPath, options);
        iv_license_re.setImageBitmap(bitmap);

        btn_license_next.setBackgroundResource(R.drawable.touch_bg_green);
        licenseReady = true;

        if (licenseStepStarted) {
            btn_license_submit.setBackgroundResource(R.drawable.touch_bg_green);
        }

        BitmapFactory.Options options0 = buildDecodeOptions(2);
        Bitmap bm0 = BitmapFactory.decodeFile(licensePhotoPath, options0);
        saveBitmap(bm0, licensePhotoPath);
    }

    /**
     * Requests a garbage collection and returns decode options for the given sample size; 2 halves
     * each side, so 4000 x 3000 becomes 2000 x 1500.
     */
    private BitmapFactory.Options buildDecodeOptions(int sampleSize) {
        // Aggressively recycle memory before building an image
        System.gc();

        BitmapFactory.Options options = new BitmapFactory.Options();

        // So the system can recycle memory if needed
        options.inPurgeable = true;

        options.inSampleSize = sampleSize;

        return options;
    }

    /**
     * 得到驾驶证OCR扫描之后的数据并显示，同时记录驾驶证上的姓名
     */
    private void handleLicenseBackResult(Intent data) {
        // Same parsing as handleLicenseResult, and also keeps field 1 as licenseName for the
        // licenseMode 1 submission.
        idNumber = "";
        String splitResult = data.getStringExtra("recogResult");
        licenseImagePath = data.getStringExtra("fullPagePath");
        Log.d("", "" + licenseImagePath);
        Log.i("result--", "" + splitResult);
        if (!StringUtil.isEmpty(splitResult) && splitResult != null && splitResult.split(",").length >= 10) {
            licenseSplitResult = splitResult.split(",");
            idNumber = licenseSplitResult[0].replace("", "");
            licenseName = licenseSplitResult[1].replace("", "");
            Log.d("", "" + idNumber);

            tv_license_model.setText(licenseSplitResult[6].replace("", ""));
            tv_license_data.setText(licenseSplitResult[9].replace("有效截止日期:", ""));
            driveType = (licenseSplitResult[6].contains("")) ? "1" : (licenseSplitResult[6].contains("")) ? "2" : (licenseSplitResult[6].contains("")) ? "3"
                    : (licenseSplitResult[6].contains("")) ? "4" : (licenseSplitResult[6].contains("")) ? "5"
                    : (licenseSplitResult[6].contains("")) ? "6" : (licenseSplitResult[6].contains("")) ? "7" : "0";
            licenseEffectiveDate = licenseSplitResult[9].replace("有效截止日期:", "");
        }

        ll_license_area1.setVisibility(View.GONE);
        ll_license_area2.setVisibility(View.VISIBLE);
        iv_progress3_2.setImageResource(R.drawable.id_right);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(licenseImagePath, options);
        iv_license_re.setImageBitmap(bitmap);
        btn_license_next.setBackgroundResource(R.drawable.touch_bg_green);

        licenseReady = true;

        if (licenseStepStarted) {
            btn_license_submit.setBackgroundResource(R.drawable.touch_bg_green);
        }
    }

    /**
     * 身份证拍照之后（四步流程）获取OCR数据，并显示和记录
     */
    private void handleIdCardResultWithStatus(Intent data) {
        // Four-step ID handler. A valid result has exactly 6 comma-separated fields: 0 name, 1
        // sex, 2 nation, 3 birthday, 4 address, 5 number with its label stripped.
        idNumberTemp = "";
        String splitResult = data.getStringExtra("recogResult");
        Log.i("", "successOnIDFor4 : spliteIDResult :" + splitResult);

        idCardImagePath = data.getStringExtra("fullPagePath");

        ll_idcard_area1.setVisibility(View.GONE);
        ll_idcard_area2.setVisibility(View.VISIBLE);
        iv_progress4_1.setImageResource(R.drawable.id_right);
        if (!StringUtil.isEmpty(splitResult) && splitResult != null) {
            idSplitResult = splitResult.split(",");
            // Any other field count shows the rescan hint and leaves idNumberTemp empty, so
            // btn_idcard_next will not leave the page although the image is marked ready.
            if (idSplitResult.length == 6) {
                et_idcard_name.setText(idSplitResult[0].replace("", ""));
                idNumberTemp = idSplitResult[5].replace("公民身份号码:", "");
                et_idcard_number.setText(idNumberTemp);
                userNameEncoded = idSplitResult[0].replace("", "");
                // Sex becomes "1" or "0" depending on which test matches; if neither matches the
                // previous value stays.
                if (idSplitResult[1].contains("")) {
                    sex = "1";
                } else if (idSplitResult[1].contains("")) {
                    sex = "0";
                }
                householdAddress = idSplitResult[4].replace("", "");
                birthday = idSplitResult[3].replace("", "");
                nation = idSplitResult[2].replace("", "");
            } else {
                ToastUtil.show(this, getResources().getString(R.string.scan_id));
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(idCardImagePath, options);
        iv_idcard_re.setImageBitmap(bitmap);

        btn_idcard_next.setBackgroundResource(R.drawable.touch_bg_green);
        idCardReady = true;
    }

    /**
     * 身份证拍照之后（三步流程）获取OCR数据，并显示和记录
     */
    private void handleIdCardResult(Intent data) {
        // Three-step ID handler; it parses the same 6 fields and differs only in updating
        // iv_progress3_1.
        idNumberTemp = "";
        String splitResult = data.getStringExtra("recogResult");

        idCardImagePath = data.getStringExtra("fullPagePath");

        ll_idcard_area1.setVisibility(View.GONE);
        ll_idcard_area2.setVisibility(View.VISIBLE);
        iv_progress3_1.setImageResource(R.drawable.id_right);
        if (!StringUtil.isEmpty(splitResult) && splitResult != null) {
            idSplitResult = splitResult.split(",");
            if (idSplitResult.length == 6) {
                et_idcard_name.setText(idSplitResult[0].replace("", ""));
                idNumberTemp = idSplitResult[5].replace("公民身份号码:", "");
                et_idcard_number.setText(idNumberTemp);
                userNameEncoded = idSplitResult[0].replace("", "");
                if (idSplitResult[1].contains("")) {
                    sex = "1";
                } else if (idSplitResult[1].contains("")) {
                    sex = "0";
                }
                householdAddress = idSplitResult[4].replace("", "");
                birthday = idSplitResult[3].replace("", "");
                nation = idSplitResult[2].replace("", "");
            } else {
                ToastUtil.show(this, getResources().getString(R.string.scan_id));
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(idCardImagePath, options);
        iv_idcard_re.setImageBitmap(bitmap);

        btn_idcard_next.setBackgroundResource(R.drawable.touch_bg_green);
        idCardReady = true;
    }

    /**
     * Overwrites the file at picName with the bitmap as JPEG at quality 30, whatever the file's
     * extension; write and close errors are only printed.
     */
    public void saveBitmap(Bitmap bm, String picName) {
        File f = new File(picName);
        BufferedOutputStream outStream = null;
        try {
            outStream = new BufferedOutputStream(new FileOutputStream(f));
            bm.compress(Bitmap.CompressFormat.JPEG, 30, outStream);
            outStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opened from registration, back asks for confirmation through giveUpDialog; otherwise the
     * screen simply closes.
     */
    @Override
    public void onBackPressed() {
        if (isFromRegister) {
            giveUpDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Face++ 相关方法
     */
    private void checkCameraPermission() {
        // Runtime permissions apply from API 23: camera (request 100), then storage (request 101),
        // then the liveness start; the answers continue in onRequestPermissionsResult. Below API
        // 23 it goes straight to the liveness start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            } else {
                checkStoragePermission();
            }
        } else {
            startFaceLiveness();
        }
    }

    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            } else {
                startFaceLiveness();
            }
        } else {
            startFaceLiveness();
        }
    }

    /**
     * Requests a biz token with the name and number currently typed, a fresh random UUID and no
     * image; the liveness SDK starts only after the token callback.
     */
    private void startFaceLiveness() {
        requestBizToken("meglive", 1,
                et_idcard_name.getText().toString(), et_idcard_number.getText().toString(), UUID.randomUUID().toString(), null);
        Log.d("", "111111");
    }

    /**
     * 人脸接口签名，有效期六分钟，过期后在使用时重新签名
     */
    private String faceSignature() {
        if (System.currentTimeMillis() / 1000 >= faceSignatureExpiry) {
            faceSignatureExpiry = (System.currentTimeMillis() + 360 * 1000) / 1000;
            faceSignature = RequestSigner.sign("", "",
                    System.currentTimeMillis() / 1000, faceSignatureExpiry);
        }
        return faceSignature;
    }

    /**
     * Posts the token request with the current signature; on success the SDK is initialised with
     * this activity as listener, which triggers onInitStart and onError. A server error payload
     * closes the loading dialog and shows a toast.
     */
    private void requestBizToken(String livenessType, int comparisonType,
                                 String idcardName, String idcardNumber, String uuid, byte[] image) {
        FaceApiRequest.getInstance().post(this,
                ApiUrls.FACE_BIZ_TOKEN_URL,
                faceSignature(), "hmac_sha1",
                livenessType, comparisonType, idcardName, idcardNumber, uuid, image,
                new ResponseCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String bizToken = jsonObject.optString("biz_token");

                            // optString gives an empty token when the field is missing, and the
                            // SDK is initialised with it anyway; only malformed JSON reaches the
                            // catch block.
                            faceLivenessManager.init(IDRegisterActivity.this, bizToken, IDRegisterActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissLoading();
                            ToastUtil.show(IDRegisterActivity.this, getString(R.string.face_check_failed));
                        }
                    }

                    @Override
                    public void onData(int serverCode, byte[] data) {
                        Log.d("", "fail" + new String(data));
                        dismissLoading();
                        ToastUtil.show(IDRegisterActivity.this, "");
                    }
                });
    }

    /**
     * Only code 1000 passes the detection data on to verifyFace; other codes end the flow here
     * without a submission.
     */
    @Override
    public void onDetectFinish(String bizToken, int code, String message, String data) {
        // 检测完成后将数据提交到服务器验证
        if (code == 1000) {
            Log.d("data", data);
            verifyFace(bizToken, data.getBytes());
        }
    }

    @Override
    public void onInitStart() {
        showLoading();
    }

    /**
     * The SDK reports the end of initialisation here: the loading dialog closes, and code 1000
     * opens the detection screen with this activity as detect listener.
     */
    @Override
    public void onError(String bizToken, int code, String message) {
        dismissLoading();
        if (code == 1000) {
            faceLivenessManager.start(this);
        }
    }

    /**
     * Sends the detection data for comparison. Codes 1000, 2000 and 3000 are reported as usage;
     * 1000 submits according to stepType, and a failure whose message is one of the four listed
     * also submits, with idStatus "0"; any other failure stops without uploading.
     */
    private void verifyFace(final String verifyBizToken, byte[] data) {
        showLoading();
        FaceApiRequest.getInstance().post(this,
                ApiUrls.FACE_VERIFY_URL,
                faceSignature(), "hmac_sha1",
                verifyBizToken, data,
                new ResponseCallback() {
                    @Override
                    public void onResult(String result) {
                        Log.w("result", result);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(result);
                            resultCode = jsonObject.optInt("result_code");
                            resultMessage = jsonObject.optString("result_message");
                            faceResultMessage = resultCode + resultMessage;
                            Log.d("", "result_code" + resultCode);
                            // 上报本次识别结果
                            if (resultCode == 1000 || resultCode == 2000 || resultCode == 3000) {
                                queryRecognitionCount(2);
                            }

                            if (resultCode == 1000) {
                                idStatus = "1";
                                Toast.makeText(IDRegisterActivity.this, "人脸识别成功", Toast.LENGTH_SHORT).show();

                                if (stepType == 1) {
                                    submitIdAndLicense(true, true);
                                    Log.d("", "type" + stepType);
                                } else {
                                    if (stepType == 2) {
                                        submitAllInfo(true, true, false);
                                    } else if (stepType == 3) {
                                        submitIdAndLicense(true, false);
                                    } else if (stepType == 4) {
                                        submitAllInfo(true, false, false);
                                    } else {
                                        submitAllInfo(true, true, true);
                                    }
                                }
                            } else {
                                idStatus = "0";
                                Toast.makeText(IDRegisterActivity.this, "人脸识别失败", Toast.LENGTH_SHORT).show();
                                if (resultMessage.equals("NO_ID_CARD_NUMBER")
                                        || resultMessage.equals("NO_FACE_FOUND")
                                        || resultMessage.equals("NO_ID_PHOTO")
                                        || resultMessage.equals("PHOTO_FORMAT_ERROR")) {
                                    if (stepType == 1) {
                                        submitIdAndLicense(true, true);
                                        Log.d("", "type" + stepType);
                                    } else {
                                        if (stepType == 2) {
                                            submitAllInfo(true, true, false);
                                        } else if (stepType == 3) {
                                            submitIdAndLicense(true, false);
                                        } else if (stepType == 4) {
                                            submitAllInfo(true, false, false);
                                        } else {
                                            submitAllInfo(true, true, true);
                                        }
                                    }
                                }
                            }
                            // Closes the shared dialog after the submission has been dispatched;
                            // the submit methods show their own dialog.
                            dismissLoading();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onData(int serverCode, byte[] data) {
                        Log.w("result", new String(data));
                        EvaluateItem evaluateItem = JsonUtil.fromJson(new String(data), EvaluateItem.class);
                        idStatus = "0";
                        dismissLoading();
                        Toast.makeText(IDRegisterActivity.this, "人脸识别失败", Toast.LENGTH_SHORT).show();
                    }
                });


    }

    /**
     * 100 is the camera request and continues to the storage check, 101 is storage and starts
     * liveness; a denial closes the loading dialog, and an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length >= 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied.
                    dismissLoading();
                    return;
                } else {

                    // permission was granted
                    checkStoragePermission();

                }
            }
        } else if (requestCode == 101) {
            if (grantResults.length >= 1) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // permission denied.
                    dismissLoading();
                    return;
                } else {
                    startFaceLiveness();
                }
            }
        }
    }

    /**
     * Posted through runOnUiThread because it is called from network and SDK callbacks as well as
     * from the UI thread.
     */
    private void dismissLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason as dismissLoading.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null)
                    loadingDialog.show();
            }
        });
    }

    /**
     * type 1 only queries today's remaining count; type 2 reports a finished check and adds the
     * number, name and faceResultMessage. Either response updates remainingCount from its "count"
     * field.
     */
    private void queryRecognitionCount(int type) {
        String url = ApiUrls.RECOGNITION_COUNT_URL;
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("type", String.valueOf(type));

        if (type == 2) {
            params.put("credentials", et_idcard_number.getText().toString());
            params.put("userName", et_idcard_name.getText().toString());
            params.put("memo", faceResultMessage);
        }
        HttpClient.get(this, url, params, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                LogUtil.print("", "获得返回的数据：" + result);
                // An empty response or an empty count leaves the previous remainingCount and
                // remainingCountStr unchanged.
                if (StringUtil.isEmpty(result)) {
                    return;
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    remainingCountStr = jsonObject.optString("count");
                    if (!StringUtil.isEmpty(remainingCountStr)) {
                        remainingCount = Integer.parseInt(remainingCountStr);
                        Log.d("", "" + remainingCount);
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorCode, String errorInfo) {
                ToastUtil.show(IDRegisterActivity.this, errorInfo);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ButterKnife bindings made in onCreate.
        ButterKnife.unbind(this);
    }

    @Override
    protected int getLayoutId() {
        // Layout whose views the @Bind fields refer to.
        return R.layout.activity_idregister;
    }
}
