/*
 * Produces a request token. A query-style message of user id, request id, timestamp and a random
 * number is signed by HMAC-SHA1 with the access token as key, and the 20-byte signature followed
 * by the message bytes is Base64 encoded. Returns null if any step throws.
 */
package cn.zaldarix.app.activity.http;

import android.util.Base64;

import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {
    public static String sign(String userId, String accessToken, long timestamp, long requestId) {
        try {
            // The random number makes tokens for the same user, request id and time differ.
            int random = Math.abs(new Random().nextInt());
            // For user "u", request id 7, timestamp 100 and random 42 the message is
            // "a=u&b=7&c=100&d=42".
            String message = String.format("a=%s&b=%d&c=%d&d=%d", userId, requestId, timestamp, random);
            byte[] signature = hmacSha1(message, accessToken);
            // Layout is the 20 signature bytes followed by the message bytes.
            byte[] both = new byte[signature.length + message.getBytes().length];
            System.arraycopy(signature, 0, both, 0, signature.length);
            System.arraycopy(message.getBytes(), 0, both, signature.length, message.getBytes().length);
            String base64 = toBase64(both);
            // Removes the line breaks that Base64.DEFAULT inserts into long output, giving a
            // single-line token.
            return base64.replaceAll("[\\s*\t\n\r]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toBase64(byte[] buf) {
        return Base64.encodeToString(buf, Base64.DEFAULT);
    }

    public static byte[] hmacSha1(byte[] value, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // Key bytes come from the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        mac.init(signingKey);
        return mac.doFinal(value);
    }

    public static byte[] hmacSha1(String value, String key)
            throws Exception {
        return hmacSha1(value.getBytes(), key);
    }
}
