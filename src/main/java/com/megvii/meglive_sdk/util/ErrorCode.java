/*
 * Fixed codes from 1000 to 1009, each with a message equal to its constant's name; USER_CANCEL,
 * for instance, is 1009 with the message USER_CANCEL.
 */
package com.megvii.meglive_sdk.util;

/**
 * Result codes the callbacks report; 1000 is success.
 */
public enum ErrorCode {
    SUCCESS(1000, "SUCCESS"),
    ILLEGAL_PARAMETER(1001, "ILLEGAL_PARAMETER"),
    AUTHENTICATION_FAIL(1002, "AUTHENTICATION_FAIL"),
    NETWORK_ERROR(1003, "NETWORK_ERROR"),
    MOBILE_PHONE_NOT_SUPPORT(1004, "MOBILE_PHONE_NOT_SUPPORT"),
    /**
     * The detection screens also use this for any failure while opening the camera.
     */
    NO_CAMERA_PERMISSION(1005, "NO_CAMERA_PERMISSION"),
    NO_WRITE_EXTERNAL_STORAGE_PERMISSION(1006, "NO_WRITE_EXTERNAL_STORAGE_PERMISSION"),
    /**
     * The detection screens report this when their session refuses the licence.
     */
    LICENSE_ERROR(1007, "LICENSE_ERROR"),
    LIVENESS_FAILURE(1008, "LIVENESS_FAILURE"),
    USER_CANCEL(1009, "USER_CANCEL");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
