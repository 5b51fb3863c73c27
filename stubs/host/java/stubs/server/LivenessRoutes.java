/*
 * Reads biz_token from a JSON body and looks it up in the FaceRoutes map under that object's lock,
 * so only tokens get_biz_token issued pass; the licence terms expire an hour after the request,
 * and crash_upload answers the running total of stored reports.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

/**
 * The liveness SDK's server (a stand-in): for a biz token the face API issued, the config path
 * gives the detection mode and a licence (Base64 of its terms; it carries no signature, as no key
 * is made here); the crash upload path stores the reports it receives.
 */
public class LivenessRoutes {
    private final FaceRoutes face;
    /** Crash reports received, as text. */
    public final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());

    LivenessRoutes(FaceRoutes face) {
        this.face = face;
    }

    void register(StubServer server) {
        server.route("faceid/v3/sdk/liveness_config", r -> {
            JsonObject body = new Gson().fromJson(new String(r.body, StandardCharsets.UTF_8), JsonObject.class);
            String token = body == null || !body.has("biz_token") ? null : body.get("biz_token").getAsString();
            Map<String, Object> issued;
            synchronized (face) {
                issued = token == null ? null : face.bizTokens.get(token);
            }
            if (issued == null) {
                return fail("401", "unknown biz token");
            }
            Map<String, Object> terms = new LinkedHashMap<>();
            terms.put("biz_token", token);
            terms.put("package", body.has("package") ? body.get("package").getAsString() : "");
            terms.put("expire", System.currentTimeMillis() / 1000 + 3600);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("mode", issued.get("mode"));
            data.put("licence", Base64.getEncoder().encodeToString(new Gson().toJson(terms).getBytes(StandardCharsets.UTF_8)));
            return ok(data);
        });
        server.route("faceid/v3/sdk/crash_upload", r -> {
            List<StubServer.Part> reports = r.parts("report");
            if (reports.isEmpty()) {
                return fail("400", "no report");
            }
            for (StubServer.Part part : reports) {
                crashReports.add(part.text());
            }
            return ok(crashReports.size());
        });
    }
}
