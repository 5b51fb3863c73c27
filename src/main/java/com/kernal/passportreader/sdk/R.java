package com.kernal.passportreader.sdk;

public final class R {

    public static final class anim {
        public static final int scale_animation = 2130771996;
        public static final int scale_reduce_animation = 2130771997;
        public static final int shap = 2130771998;
        public static final int translate_animation = 2130772002;
        public static final int zoomin = 2130772003;
        public static final int zoomout = 2130772004;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099722;
        public static final int activity_vertical_margin = 2131099723;
    }

    public static final class drawable {
        public static final int camera_back = 2131165332;
        public static final int camera_back_nomal = 2131165333;
        public static final int camera_back_pressed = 2131165334;
        public static final int ex_doc = 2131165427;
        public static final int ex_folder = 2131165428;
        public static final int folder = 2131165435;
        public static final int frame9 = 2131165436;
        public static final int ic_launcher = 2131165477;
        public static final int picture = 2131165657;
        public static final int strip_green = 2131165742;
        public static final int style_toast = 2131165743;
        public static final int tack_pic_btn = 2131165752;
        public static final int flash_off = 2131165433;
        public static final int flash_on = 2131165434;
        public static final int spot_dection_off = 2131165729;
        public static final int spot_dection_on = 2131165730;
        public static final int locker_btn = 2131165601;
        public static final int locker_btn_def = 2131165602;
        public static final int locker_btn_def01 = 2131165603;
        public static final int locker_btn_down = 2131165604;
        public static final int locker_btn_down01 = 2131165605;
    }

    public static final class id {
        public static final int FrameLayout_activity_show_result = 2131230720;
        public static final int FrameLayout_toolbar_show_result = 2131230721;
        public static final int bg_camera_doctype = 2131230818;
        public static final int btn_back = 2131230836;
        public static final int btn_exit = 2131230847;
        public static final int btn_ok = 2131230859;
        public static final int et_httpupload_content = 2131231104;
        public static final int imbtn_camera_back = 2131231200;
        public static final int imbtn_eject = 2131231201;
        public static final int imbtn_flash = 2131231202;
        public static final int imbtn_spot_dection = 2131231203;
        public static final int imbtn_takepic = 2131231204;
        public static final int imgview = 2131231208;
        public static final int iv_httpupload_picture = 2131231300;
        public static final int iv_recogPicture = 2131231336;
        public static final int photo_logo = 2131231534;
        public static final int progressBar = 2131231596;
        public static final int re_et_recogPicture = 2131231611;
        public static final int relativeLayouttotal = 2131231623;
        public static final int shape = 2131231776;
        public static final int showToastInformation = 2131231781;
        public static final int strip = 2131231814;
        public static final int surfaceViwe = 2131231818;
        public static final int text = 2131231833;
        public static final int toast_layout_root = 2131231865;
        public static final int tv_camera_doctype = 2131231911;
        public static final int tv_httpupload_cancel = 2131231998;
        public static final int tv_httpupload_null = 2131231999;
        public static final int tv_httpupload_ok = 2131232000;
        public static final int tv_httpupload_title = 2131232001;
        public static final int tv_reject_recog = 2131232122;
        public static final int tv_set = 2131232136;
        public static final int viewfinder_view = 2131232249;
        public static final int btn_ActivationProgram = 2131230831;
        public static final int btn_Intelligent_detecting_edges = 2131230832;
        public static final int btn_cancel_imei = 2131230839;
        public static final int btn_chooserIdCardType = 2131230840;
        public static final int serialdialogEdittext = 2131231774;
        public static final int serialdialogTextview = 2131231775;
        public static final int et_recogPicture = 2131231119;
        public static final int btn_importRecog = 2131230852;
        public static final int btn_takePicture = 2131230868;
    }

    public static final class layout {
        public static final int activity_main = 2131361869;
        public static final int activity_show_result = 2131361889;
        public static final int demo_camera = 2131361914;
        public static final int dialog_httpupload = 2131361938;
        public static final int idcardbean = 2131361976;
        public static final int toast_layout = 2131362071;
        public static final int permission_layout = 2131362054;
        public static final int serialdialog = 2131362062;
    }

    public static final class menu {
        public static final int main = 2131427328;
    }

    public static final class string {
        public static final int ActivationProgram = 2131623936;
        public static final int Beijingsscard = 2131623938;
        public static final int CFSS_Card_Portrait_Page = 2131623939;
        public static final int CXSS_Card_Portrait_Page = 2131623940;
        public static final int California_driver_license = 2131623941;
        public static final int China_Driving_License_Vice_Page = 2131623942;
        public static final int ChineseOfficer = 2131623943;
        public static final int Driver_license = 2131623944;
        public static final int EPT_HK_Macau = 2131623945;
        public static final int HK_IDcard = 2131623946;
        public static final int HRPO = 2131623947;
        public static final int HRPR = 2131623948;
        public static final int Household_Register = 2131623949;
        public static final int IDCard_Macau = 2131623950;
        public static final int ID_card = 2131623951;
        public static final int Indonesia_Driving_License = 2131623952;
        public static final int Indonesia_Id_Card = 2131623953;
        public static final int Indonesia_Id_Card_KEPT = 2131623954;
        public static final int Indonesia_Id_Card_KPT = 2131623955;
        public static final int Intelligent_detecting_edges = 2131623956;
        public static final int Interim_ID_card = 2131623957;
        public static final int Japan_Driving_License = 2131623958;
        public static final int MRTTTP = 2131623959;
        public static final int Malaysia_Driving_license = 2131623960;
        public static final int Mexico_I_Portrait_Page_AB = 2131623961;
        public static final int Mexico_I_Portrait_Page_C = 2131623962;
        public static final int Mexico_I_Portrait_Page_DE = 2131623963;
        public static final int Mexico_I_Reverse_Page = 2131623964;
        public static final int MyKad = 2131623966;
        public static final int NEEPT_HK_Macau = 2131623967;
        public static final int NTRTTTMTP = 2131623968;
        public static final int NTRTTTMTP_01 = 2131623969;
        public static final int National_health_insurance_card = 2131623970;
        public static final int New_IDCard_Macau = 2131623971;
        public static final int New_MRTTTP = 2131623972;
        public static final int Permanent_Residence_Permit_for_Aliens_Portrait_Page = 2131623973;
        public static final int Picture_sharing_mode = 2131623974;
        public static final int Residence_permitforHMT_residents_Authority_Page = 2131623975;
        public static final int Residence_permitforHMT_residents_Portrait_Page = 2131623976;
        public static final int Shenzhen_Resident_Permit = 2131623977;
        public static final int Singapore_Driving_License = 2131623978;
        public static final int Singapore_IDcard = 2131623979;
        public static final int TD1_Machine_Readable_Travel_Documents = 2131623980;
        public static final int TRTTTMTP = 2131623981;
        public static final int Taiwan_IDcard_front = 2131623982;
        public static final int Taiwan_IDcard_reverse = 2131623983;
        public static final int Thailand_Driving_License = 2131623984;
        public static final int Thailand_Driving_License_private = 2131623985;
        public static final int Thailand_id_card = 2131623986;
        public static final int US = 2131623987;
        public static final int action_settings = 2131624025;
        public static final int activation_success = 2131624026;
        public static final int back = 2131624057;
        public static final int backLastDir = 2131624058;
        public static final int back_confirm = 2131624060;
        public static final int cancel = 2131624074;
        public static final int cancel_imei = 2131624077;
        public static final int cancel_success = 2131624079;
        public static final int cancel_title = 2131624080;
        public static final int china_driver = 2131624107;
        public static final int china_driver01 = 2131624108;
        public static final int china_driving_license = 2131624109;
        public static final int chooserIdCardType = 2131624117;
        public static final int cut_image = 2131624155;
        public static final int dialog_title = 2131624167;
        public static final int distinguish = 2131624170;
        public static final int exit = 2131624203;
        public static final int fileManage = 2131624209;
        public static final int filenoexists = 2131624210;
        public static final int importRecog = 2131624268;
        public static final int mrz = 2131624315;
        public static final int networkunused = 2131624329;
        public static final int noFoundProgram = 2131624333;
        public static final int passport = 2131624373;
        public static final int please_place = 2131624402;
        public static final int recognized_failed = 2131624421;
        public static final int save_full_picture = 2131624485;
        public static final int takePicture = 2131624523;
        public static final int toast_autofocus_failure = 2131624555;
        public static final int too_far_away = 2131624556;
        public static final int tv_QQ_share_way = 2131624560;
        public static final int tv_email_share_way = 2131624561;
        public static final int tv_http_share_way = 2131624562;
        public static final int tv_httpupload_title = 2131624563;
        public static final int tv_wexin_share_way = 2131624564;
        public static final int upload_File_failed = 2131624582;
        public static final int upload_success = 2131624583;
        public static final int visa = 2131624599;
        public static final int openPermission = 2131624363;
        public static final int unsupportflash = 2131624574;
        public static final int openCameraPermission = 2131624362;
        public static final int detectLightspot = 2131624160;
        public static final int opendetectLightspot = 2131624365;
        public static final int closeddetectLightspot = 2131624126;
        public static final int unsupport_auto_focus = 2131624573;
        public static final int choose_picture = 2131624115;
        public static final int license_verification_failed = 2131624293;
        public static final int please_connect_network = 2131624400;
        public static final int network_unused = 2131624328;
        public static final int chooseRecogType = 2131624110;
        public static final int online_activation = 2131624358;
        public static final int exception = 2131624189;
        public static final int exception1 = 2131624190;
        public static final int exception2 = 2131624192;
        public static final int exception3 = 2131624193;
        public static final int exception4 = 2131624194;
        public static final int exception5 = 2131624195;
        public static final int exception6 = 2131624196;
        public static final int exception9 = 2131624197;
        public static final int exception10 = 2131624191;
        public static final int install_fillManager = 2131624279;
        public static final int confirm = 2131624137;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131689477;
        public static final int AppTheme = 2131689478;
    }
}
