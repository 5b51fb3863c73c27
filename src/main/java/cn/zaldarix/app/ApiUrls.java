/*
 * Holds the app's endpoint addresses as constants. Two hosts are read once, when the class loads,
 * from system properties with built-in defaults. Every endpoint is one of those hosts with a path
 * appended, so setting a property after the class has loaded changes nothing.
 */
package cn.zaldarix.app;

/**
 * Every server address of the app. The hosts are settings: the system properties
 * "zaldarix.api.base" (the app's own server) and "zaldarix.face.base" (the face API).
 */
public class ApiUrls {
    /**
     * Hosts are joined to paths by plain concatenation, so a host given in the property must end
     * with a slash; without it "order/detail" would run straight into the host name.
     */
    public static final String BASE_URL = System.getProperty("zaldarix.api.base", "https://api.zaldarix.cn/");
    public static final String FACE_BASE_URL = System.getProperty("zaldarix.face.base", "https://api.megvii.com/");

    public static final String ORDER_DETAIL = BASE_URL + "order/detail";
    public static final String CURRENT_ORDER = BASE_URL + "order/current";
    public static final String ORDER_TYPE = BASE_URL + "order/type";
    public static final String ORDER_RECORD = BASE_URL + "order/record";
    public static final String ORDER_QUERY = BASE_URL + "order/query";
    public static final String CAR_DETAIL = BASE_URL + "car/detail";
    public static final String REQUEST_FIRST = BASE_URL + "remote/first";
    public static final String REQUEST_SECOND = BASE_URL + "remote/second";
    public static final String REQUEST_THIRD = BASE_URL + "remote/third";
    public static final String REFUND_DETAIL = BASE_URL + "user/refund/detail";
    public static final String USER_DETAIL = BASE_URL + "user/detail";
    public static final String UPLOAD_HEAD_IMAGE = BASE_URL + "user/head/upload";
    public static final String RECOGNITION_COUNT_URL = BASE_URL + "user/recognition/count";
    public static final String SUBMIT_URL = BASE_URL + "user/documents/submit";
    public static final String EVALUATE_TAGS = BASE_URL + "evaluate/tags";
    public static final String EVALUATE_SUBMIT = BASE_URL + "evaluate/submit";

    /**
     * These two are built on the face host, so they follow zaldarix.face.base and not the app
     * server's setting.
     */
    public static final String FACE_BIZ_TOKEN_URL = FACE_BASE_URL + "faceid/v3/sdk/get_biz_token";
    public static final String FACE_VERIFY_URL = FACE_BASE_URL + "faceid/v3/sdk/verify";
}
