package cn.zaldarix.app.activity.http;

import android.content.Context;
import android.os.Looper;

import com.megvii.action.fmp.liveness.lib.json.JsonCodec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import cn.zaldarix.app.ApiUrls;
import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceApiRequestTest {
    private StubServer server;
    private Context context;
    private String sign;

    /** What came back: the result, or the error code and body. */
    private static class Answer implements ResponseCallback {
        String result;
        Integer code;
        String body;

        @Override
        public void onResult(String result) {
            this.result = result;
        }

        @Override
        public void onData(int errorCode, byte[] bytes) {
            code = errorCode;
            body = new String(bytes);
        }

        Answer await() throws InterruptedException {
            for (int i = 0; i < 500 && result == null && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no answer", result != null || code != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.face.addKey("test-key", "test-secret");
        context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        sign = RequestSigner.sign("test-key", "test-secret", now, now + 360);
    }

    private Answer bizToken(String sign, String number, byte[] image) throws Exception {
        Answer answer = new Answer();
        FaceApiRequest.getInstance().post(context, ApiUrls.FACE_BIZ_TOKEN_URL, sign, "hmac_sha1", "meglive", 1,
                "Li Lei", number, "uuid-1", image, answer);
        return answer.await();
    }

    private Answer verify(String token, byte[] data) throws Exception {
        Answer answer = new Answer();
        FaceApiRequest.getInstance().post(context, ApiUrls.FACE_VERIFY_URL, sign, "hmac_sha1", token, data, answer);
        return answer.await();
    }

    private static String token(Answer answer) throws Exception {
        assertNull(answer.code);
        return new JSONObject(answer.result).getString("biz_token");
    }

    @Test
    public void bizTokenWithAndWithoutImage() throws Exception {
        String plain = token(bizToken(sign, "110101199001011234", null));
        String withImage = token(bizToken(sign, "110101199001011234", new byte[]{1, 2, 3}));
        assertTrue(!plain.equals(withImage));
        Map<String, Object> issued = server.face.bizTokens.get(withImage);
        assertEquals("Li Lei", issued.get("idcard_name"));
        assertEquals("110101199001011234", issued.get("idcard_number"));
        assertEquals("1", issued.get("comparison_type"));
        assertEquals("uuid-1", issued.get("uuid"));
        assertEquals("hmac_sha1", issued.get("sign_version"));
        assertTrue(server.face.bizTokens.containsKey(plain));
    }

    @Test
    public void verifyAnswersByTokenAndData() throws Exception {
        byte[] data = JsonCodec.encode(new JSONObject().put("liveness", "done")).getBytes();
        JSONObject passed = new JSONObject(verify(token(bizToken(sign, "110101199001011234", null)), data).result);
        assertEquals(1000, passed.optInt("result_code"));
        assertEquals("SUCCESS", passed.optString("result_message"));

        JSONObject noNumber = new JSONObject(verify(token(bizToken(sign, "", null)), data).result);
        assertEquals(3000, noNumber.optInt("result_code"));
        assertEquals("NO_ID_CARD_NUMBER", noNumber.optString("result_message"));

        Answer unknown = verify("not-issued", data);
        assertEquals(Integer.valueOf(400), unknown.code);
        assertTrue(unknown.body.contains("INVALID_BIZ_TOKEN"));

        Answer garbled = verify(token(bizToken(sign, "110101199001011234", null)), "x\r\n\u0001".getBytes());
        assertEquals(Integer.valueOf(400), garbled.code);
        assertTrue(garbled.body.contains("INVALID_MEGLIVE_DATA"));
    }

    @Test
    public void refusedSignComesBackThroughOnData() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // the app's own sign: without its key the signer gives none
        Answer unsigned = bizToken(RequestSigner.sign("", "", now, now + 360), "1", null);
        assertEquals(Integer.valueOf(400), unsigned.code);
        assertTrue(unsigned.body.contains("AUTHENTICATION_ERROR"));
        Answer wrongKey = bizToken(RequestSigner.sign("test-key", "other", now, now + 360), "1", null);
        assertEquals(Integer.valueOf(400), wrongKey.code);
        assertNull(wrongKey.result);
    }

    @Test
    public void multipartBodyAsTheServerParsesIt() throws Exception {
        final StubServer.Request[] seen = new StubServer.Request[1];
        server.route("echo", r -> {
            seen[0] = r;
            return new StubServer.Answer(200, "{}");
        });
        byte[] image = {0, (byte) 0xFF, '\r', '\n', '-', '-', 7};
        Answer echoed = new Answer();
        FaceApiRequest.getInstance().post(context, server.baseUrl + "echo", null, "v", "still", 0,
                "李雷", "", "u", image, echoed);
        assertEquals("{}", echoed.await().result);
        List<StubServer.Part> parts = seen[0].parts;
        // a missing sign is left out; text parts in order, then the image as a file
        assertEquals(7, parts.size());
        assertEquals("sign_version", parts.get(0).name);
        assertEquals("text/plain; charset=UTF-8", parts.get(0).contentType);
        assertNull(parts.get(0).fileName);
        assertEquals("李雷", seen[0].param("idcard_name"));
        assertEquals("", seen[0].param("idcard_number"));
        assertEquals("0", seen[0].param("comparison_type"));
        StubServer.Part file = parts.get(6);
        assertEquals("image_ref1", file.name);
        assertEquals("image_ref1", file.fileName);
        assertEquals("application/octet-stream", file.contentType);
        assertArrayEquals(image, file.data);
        assertTrue(!seen[0].params.containsKey("image_ref1"));
    }
}
