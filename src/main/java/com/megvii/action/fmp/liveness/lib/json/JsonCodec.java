/*
 * Turns a JSONObject into its string form and passes it to MegDelta for encoding, returning an
 * empty string if anything is thrown; decoding passes the string and key straight through.
 */
package com.megvii.action.fmp.liveness.lib.json;

import com.megvii.action.fmp.liveness.lib.jni.MegDelta;

import org.json.JSONObject;

public class JsonCodec {
    /**
     * 编码
     */
    public static String encode(JSONObject json) {
        try {
            String js = json.toString();
            return MegDelta.encodeJsonStr(js);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 解码
     */
    public static byte[] decode(String js, byte[] key) {
        return MegDelta.decodeJsonStr(js,key);
    }
}
