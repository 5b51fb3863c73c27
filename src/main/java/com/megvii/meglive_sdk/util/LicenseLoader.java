/*
 * Stores and reads each licence under a key made of a prefix and its biz token, so every token
 * keeps its own licence.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;

/**
 * The licences the server gave, kept through PrefsHelper by biz token.
 */
public class LicenseLoader {
    private final Context context;

    public LicenseLoader(Context context) {
        this.context = context;
    }

    public void save(String bizToken, String licence) {
        PrefsHelper.put(context, "licence_" + bizToken, licence);
    }

    /** The licence as the server sent it, or "" when none was given for this token. */
    public String load(String bizToken) {
        // The stored text is still Base64, as the server sent it; LicenseParser decodes it.
        return (String) PrefsHelper.get(context, "licence_" + bizToken, "");
    }
}
