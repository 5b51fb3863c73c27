/*
 * Round-trips a JSONObject through JsonCodec: the encoded text must differ from the JSON, and
 * decoding it with the bytes of the biz_token value "3f2a" must give back the exact JSON string as
 * UTF-8.
 */
package com.megvii.meglive_sdk;

import com.megvii.action.fmp.liveness.lib.json.JsonCodec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class JsonCodecTest {
    @Test
    public void encodedJsonDecodesToTheSameText() throws Exception {
        JSONObject json = new JSONObject().put("biz_token", "3f2a").put("delta", "frames:12;score=0.97");
        String encoded = JsonCodec.encode(json);
        assertNotEquals(json.toString(), encoded);
        assertEquals(json.toString(), new String(JsonCodec.decode(encoded, "3f2a".getBytes()), "UTF-8"));
    }
}
