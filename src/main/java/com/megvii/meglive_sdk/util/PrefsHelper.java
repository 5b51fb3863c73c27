/*
 * Saves and reads single values in the private preferences file "meglive_data". The runtime type
 * of the value, or of the default on reads, picks the typed accessor.
 */
package com.megvii.meglive_sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static void put(Context context, String key, Object object) {

        SharedPreferences sp = context.getSharedPreferences("meglive_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            // Any other type reaches the String cast; a non-String value throws ClassCastException
            // here.
            editor.putString(key, (String) object);
        }

        // commit writes synchronously, so the caller waits for the disk write.
        editor.commit();
    }

    public static Object get(Context context, String key, Object defaultObject) {

        SharedPreferences sp = context.getSharedPreferences("meglive_data",
                Context.MODE_PRIVATE);

        // A null default or an unsupported type returns null; a stored value of another type makes
        // the typed getter throw ClassCastException.
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        }

        return null;
    }
}
