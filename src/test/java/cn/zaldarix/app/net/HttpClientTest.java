/*
 * Sends HttpClient requests to a stub server whose "test/echo" route answers according to the
 * request's "kind" parameter, and writes each RequestCallback invocation as one line of text into
 * a shared list, so a test can check both which callback ran and in what order. Answers arrive
 * asynchronously, so every request is followed by a bounded wait that idles the Robolectric main
 * looper until the list grows. The upload test also checks that file parts reach the server with
 * their content and that a refused upload reaches UploadCallback.onFailure.
 */
package cn.zaldarix.app.net;

import android.os.Looper;

import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zaldarix.app.ApiUrls;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each answer of the server reaches the one callback method it calls for. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Every callback appends here, and each entry begins with the callback's kind, so one list
     * shows both routing and order.
     */
    private final List<String> calls = new ArrayList<>();
    private final RequestCallback recorder = new RequestCallback() {
        @Override
        public void onSuccess(String data) {
            calls.add("success " + data);
        }

        @Override
        public void onFailure(String code, String info) {
            calls.add("failure " + code + " " + info);
        }

        @Override
        public void onError(VolleyError error) {
            // An error without an HTTP response records "error " with nothing after it; the
            // "broken" answer yields "error 503".
            calls.add("error " + (error.networkResponse == null ? "" : error.networkResponse.statusCode));
        }

        @Override
        public void onMessage(String info) {
            calls.add("message " + info);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The route decides by kind: "fail" gives a failure 501 "refused", "message" gives a
        // message, "broken" gives a raw 503, and any other kind gets an echo.
        StubServer server = StubServer.start();
        server.route("test/echo", r -> {
            String kind = r.param("kind");
            if ("fail".equals(kind)) {
                return StubServer.fail("501", "refused");
            }
            if ("message".equals(kind)) {
                return StubServer.message("already done");
            }
            if ("broken".equals(kind)) {
                return new StubServer.Answer(503, "down");
            }
            // The echo is the method followed by each part; a part with a file name is written
            // "name:content" and a plain field "name=content", so a file part can be told from a
            // text field. A GET with no parts echoes just "GET".
            StringBuilder seen = new StringBuilder(r.method);
            for (StubServer.Part part : r.parts) {
                seen.append(' ').append(part.name).append(part.fileName == null ? "=" + part.text() : ":" + part.text());
            }
            return StubServer.ok(seen.toString());
        });
    }

    private void await(int count) throws InterruptedException {
        // This waits at most 300 rounds of 10 ms, about three seconds, and returns early once
        // count entries exist; on timeout it does not fail and leaves that to the assertion.
        for (int i = 0; i < 300 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void call(String kind) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("kind", kind);
        HttpClient.get(RuntimeEnvironment.getApplication(), ApiUrls.BASE_URL + "test/echo", params, recorder);
        // Each call waits for exactly one more entry, so calls made in sequence are recorded in
        // the same order.
        await(calls.size() + 1);
    }

    @Test
    public void answersGoToTheirOwnCallback() throws Exception {
        call("ok");
        call("fail");
        call("message");
        call("broken");
        // The 503 answer lands in onError, not onFailure, so an HTTP error status and a refusal
        // from the server take different callbacks.
        assertEquals(List.of("success GET", "failure 501 refused", "message already done", "error 503"), calls);
    }

    @Test
    public void uploadSendsFilesAsBinaryPartsAndSkipsEmptySlots() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "JPEGDATA".getBytes());
        Map<String, Object> params = new HashMap<>();
        // The null first slot is skipped: the echo lists a single pics part, and it is the file
        // with its bytes.
        params.put("pics", new File[]{null, photo});
        HttpClient.uploadFiles(RuntimeEnvironment.getApplication(), ApiUrls.BASE_URL + "test/echo", params, recorder);
        await(1);
        assertEquals(List.of("success POST pics:JPEGDATA"), calls);

        final List<String> uploads = new ArrayList<>();
        Map<String, Object> refused = new HashMap<>();
        refused.put("kind", "fail");
        HttpClient.upload(RuntimeEnvironment.getApplication(), ApiUrls.BASE_URL + "test/echo", refused, new UploadCallback() {
            @Override
            public void onFailure(String info) {
                uploads.add(info);
            }
        });
        // This is the same bounded wait as await, but on the uploads list, because recorder is not
        // used for this call.
        for (int i = 0; i < 300 && uploads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the refusal's info text reaches onFailure; its code "501" is not part of this
        // callback.
        assertEquals(List.of("refused"), uploads);
    }
}
