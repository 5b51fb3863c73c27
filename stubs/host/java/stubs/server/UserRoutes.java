/*
 * Holds one user map and its history under the instance lock; the constructor calls reset for the
 * initial state. Recognitions left are counted per userid and local date: with dailyRecognitions
 * 3, type 2 calls answer 2, 1, 0 and then fail 403, while other types only read the count.
 * Document submission moves each octet-stream part from the fields into files by size, refuses
 * when there is none, and sets userStatus 2 and the review statuses its fields name.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.ok;

/**
 * Stand-in for the app server's user: the one logged-in user it holds (detail, head picture,
 * documents), the face recognitions left per user and day, and the documents submitted.
 */
public class UserRoutes {
    /** The user as user/detail answers it; submitting documents changes its status and pictures. */
    public final Map<String, Object> user = new LinkedHashMap<>();
    /** Every submission: its fields (query and text parts) and, under "files", its file parts' sizes by name. */
    public final List<Map<String, Object>> submissions = new ArrayList<>();
    /** The head pictures uploaded, newest last. */
    public final List<byte[]> heads = new ArrayList<>();
    /** Reports of recognition results (type 2): userid, credentials, userName, memo. */
    public final List<Map<String, String>> recognitions = new ArrayList<>();
    /** Face recognitions a user has each day. */
    public int dailyRecognitions = 3;
    /** The next so many user/detail requests fail with code 500. */
    public int detailFailures;
    private final Map<String, Integer> used = new LinkedHashMap<>();

    UserRoutes() {
        reset();
    }

    /** Back to a user with incomplete documents and no history. */
    public synchronized void reset() {
        user.clear();
        user.put("name", "Li Lei");
        user.put("gender", "1");
        user.put("phoneNum", "13812345678");
        user.put("userStatus", "1");
        user.put("otherPicType", "0");
        submissions.clear();
        heads.clear();
        recognitions.clear();
        used.clear();
        detailFailures = 0;
        dailyRecognitions = 3;
    }

    void register(StubServer server) {
        server.route("user/detail", r -> {
            synchronized (this) {
                if (detailFailures > 0) {
                    detailFailures--;
                    return fail("500", "server busy");
                }
                return ok(new LinkedHashMap<>(user));
            }
        });
        server.route("user/head/upload", r -> {
            for (StubServer.Part part : r.parts) {
                if ("application/octet-stream".equals(part.contentType) && part.data.length > 0) {
                    synchronized (this) {
                        heads.add(part.data);
                        user.put("headPic", server.baseUrl + "user/head?n=" + heads.size());
                        return ok(user.get("headPic"));
                    }
                }
            }
            return fail("400", "no picture");
        });
        server.route("user/recognition/count", r -> {
            synchronized (this) {
                String key = r.param("userid") + "/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                int left = Math.max(0, dailyRecognitions - used.getOrDefault(key, 0));
                if ("2".equals(r.param("type"))) {
                    if (left == 0) {
                        return fail("403", "no recognitions left today");
                    }
                    used.merge(key, 1, Integer::sum);
                    left--;
                    Map<String, String> report = new LinkedHashMap<>(r.params);
                    recognitions.add(report);
                }
                Map<String, Object> count = new LinkedHashMap<>();
                count.put("count", String.valueOf(left));
                return ok(count);
            }
        });
        server.route("user/documents/submit", r -> {
            Map<String, Object> submission = new LinkedHashMap<>(r.params);
            Map<String, Integer> files = new LinkedHashMap<>();
            for (StubServer.Part part : r.parts) {
                if ("application/octet-stream".equals(part.contentType)) {
                    submission.remove(part.name);
                    files.put(part.name, part.data.length);
                }
            }
            if (files.isEmpty()) {
                return fail("400", "no document picture");
            }
            submission.put("files", files);
            synchronized (this) {
                submissions.add(submission);
                String picture = server.baseUrl + "user/document?n=" + submissions.size();
                // each document submitted goes under review (status 0) with the new picture
                if (submission.containsKey("credentials")) {
                    user.put("idStatus", "0");
                    user.put("idPic", picture);
                    user.put("name", submission.get("userName"));
                }
                if (submission.containsKey("driveType")) {
                    user.put("driverStatus", "0");
                    user.put("driverCardPic", picture);
                }
                if (files.containsKey("mavenPic") || files.containsKey("othersPicture")) {
                    user.put("otherPicStatus", "0");
                    user.put("othersPictureStatus", "0");
                }
                user.put("userStatus", "2");
            }
            return ok(null);
        });
    }
}
