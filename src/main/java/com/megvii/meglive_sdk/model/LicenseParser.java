/*
 * Turns the Base64 licence into a UTF-8 string, giving "" for null, empty or undecodable input so
 * callers need no null check.
 */
package com.megvii.meglive_sdk.model;

import android.util.Base64;

/**
 * The server sends the licence Base64-encoded; the detectors take its text.
 */
public class LicenseParser {

    /**
     * Returns the licence text, or "" when there is none or it is not Base64.
     */
    public static String parse(String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return "";
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad input, which lands in the catch
            // below.
            return new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
