/*
 * Parses JSON into a given class with one shared Gson, returning null instead of throwing on bad
 * input.
 */
package feezu.wcz_lib.utils;

import com.google.gson.Gson;

public class JsonUtil {
    /**
     * A Gson instance can be shared across threads, so one object serves every call.
     */
    private static final Gson gson = new Gson();

    /** The object the JSON text describes, or null when it is not valid JSON of that type. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
