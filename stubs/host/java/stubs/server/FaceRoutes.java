/*
 * Keeps api key secrets and issued biz tokens in two maps guarded by the instance lock. Both
 * routes first call checkSign, which takes the first 20 decoded bytes as the MAC and the rest as
 * the message, looks up the secret of field a, refuses a field b below the current second, then
 * compares MACs; a failed decode or parse, or a missing field, returns null. A token is 16 random
 * bytes as 32 hex digits, and verify only knows tokens this instance issued, so get_biz_token must
 * run first; a missing meglive_data part ends in INVALID_MEGLIVE_DATA.
 */
package stubs.server;

import com.google.gson.Gson;
import com.megvii.action.fmp.liveness.lib.json.JsonCodec;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The face API (a stand-in): get_biz_token checks the request's sign and issues a biz token that
 * it remembers with the request's fields. A sign is Base64 of HMAC-SHA1(message, secret) followed
 * by the message "a=apiKey&b=expiry&c=now&d=random" (seconds); the secret is the one the server
 * holds for the api key, and the sign is refused once its expiry has passed. verify answers the
 * liveness data of an issued biz token.
 */
public class FaceRoutes {
    /** Secret of each api key; the server has none until one is added. */
    public final Map<String, String> keys = new LinkedHashMap<>();
    /** Issued biz tokens with the fields of their request and the mode they give. */
    public final Map<String, Map<String, Object>> bizTokens = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public synchronized void addKey(String apiKey, String secret) {
        keys.put(apiKey, secret);
    }

    void register(StubServer server) {
        server.route("faceid/v3/sdk/get_biz_token", r -> {
            String apiKey = checkSign(r.param("sign"));
            if (apiKey == null) {
                return error(400, "AUTHENTICATION_ERROR");
            }
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            Map<String, Object> issued = new LinkedHashMap<>(r.params);
            issued.remove("sign");
            issued.put("api_key", apiKey);
            // "still" asks for silent detection (mode 1), any other liveness type for actions (2).
            issued.put("mode", "still".equals(r.param("liveness_type")) ? 1 : 2);
            synchronized (this) {
                bizTokens.put(token.toString(), issued);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("biz_token", token.toString());
            answer.put("request_id", System.currentTimeMillis() + "," + token);
            return new StubServer.Answer(200, new Gson().toJson(answer));
        });
        // verify: the sign, a biz token this server issued and liveness data that decodes to JSON;
        // then result_code 1000 SUCCESS, or 3000 NO_ID_CARD_NUMBER when the token was asked to
        // compare with an ID photo (comparison_type 1) but carried no ID number.
        server.route("faceid/v3/sdk/verify", r -> {
            if (checkSign(r.param("sign")) == null) {
                return error(400, "AUTHENTICATION_ERROR");
            }
            Map<String, Object> issued;
            synchronized (this) {
                issued = bizTokens.get(r.param("biz_token"));
            }
            if (issued == null) {
                return error(400, "INVALID_BIZ_TOKEN");
            }
            List<StubServer.Part> data = r.parts("meglive_data");
            byte[] decoded = data.isEmpty() ? null
                    : JsonCodec.decode(new String(data.get(0).data, StandardCharsets.ISO_8859_1), null);
            try {
                new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return error(400, "INVALID_MEGLIVE_DATA");
            }
            boolean noNumber = "1".equals(issued.get("comparison_type"))
                    && (issued.get("idcard_number") == null || "".equals(issued.get("idcard_number")));
            // a detection whose delta is empty recorded no face frames: 3000 NO_FACE_FOUND
            boolean noFace = "".equals(new Gson().fromJson(new String(decoded, StandardCharsets.UTF_8), Map.class).get("delta"));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("request_id", System.currentTimeMillis() + "," + r.param("biz_token"));
            answer.put("result_code", noNumber || noFace ? 3000 : 1000);
            answer.put("result_message", noNumber ? "NO_ID_CARD_NUMBER" : noFace ? "NO_FACE_FOUND" : "SUCCESS");
            return new StubServer.Answer(200, new Gson().toJson(answer));
        });
    }

    /** The api key of a valid, unexpired sign, or null. */
    synchronized String checkSign(String sign) {
        try {
            byte[] raw = Base64.getMimeDecoder().decode(sign);
            if (raw.length <= 20) {
                return null;
            }
            String message = new String(raw, 20, raw.length - 20, StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : message.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
            }
            String secret = keys.get(fields.get("a"));
            if (secret == null || Long.parseLong(fields.get("b")) < System.currentTimeMillis() / 1000) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            byte[] given = java.util.Arrays.copyOf(raw, 20);
            return MessageDigest.isEqual(expected, given) ? fields.get("a") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The face API's error answer: an HTTP error status and {"error": name}. */
    static StubServer.Answer error(int status, String name) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", name);
        return new StubServer.Answer(status, new Gson().toJson(answer));
    }
}
