package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to (its own API, the face API, the liveness SDK's
 * server): one HTTP server on 127.0.0.1 that keeps its state in memory. start() points the app's
 * server settings at it. Each area registers its paths from its own Routes class.
 */
public class StubServer {
    private static StubServer running;

    public final String baseUrl;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    public final OrderRoutes orders = new OrderRoutes();
    public final EvaluateRoutes evaluations = new EvaluateRoutes(orders);
    public final RefundRoutes refunds = new RefundRoutes();
    public final FaceRoutes face = new FaceRoutes();
    public final LivenessRoutes liveness = new LivenessRoutes(face);
    public final UserRoutes users = new UserRoutes();

    public interface Route {
        Answer handle(Request request) throws IOException;
    }

    /** Starts the server once per class loader and points the settings at it. */
    public static synchronized StubServer start() throws IOException {
        if (running == null) {
            running = new StubServer();
        }
        System.setProperty("zaldarix.api.base", running.baseUrl);
        System.setProperty("zaldarix.face.base", running.baseUrl);
        System.setProperty("meglive.api.base", running.baseUrl);
        return running;
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        orders.register(this);
        evaluations.register(this);
        refunds.register(this);
        face.register(this);
        liveness.register(this);
        users.register(this);
        http.createContext("/", this::serve);
        http.start();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange);
            Route route = routes.get(request.path);
            answer = route == null ? new Answer(404, "no such path") : route.handle(request);
        } catch (Exception e) {
            answer = new Answer(500, String.valueOf(e));
        }
        byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app's answer format: code, message and data. */
    public static Answer ok(Object data) {
        return json("200", "ok", data);
    }

    public static Answer message(String message) {
        return json("300", message, null);
    }

    public static Answer fail(String code, String message) {
        return json(code, message, null);
    }

    private static Answer json(String code, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("data", data);
        return new Answer(200, new Gson().toJson(answer));
    }

    public static class Answer {
        public final int status;
        public final String body;
        public String contentType = "application/json; charset=UTF-8";

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One multipart part: a text value or a file's bytes. */
    public static class Part {
        public String name;
        public String fileName;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A request: its path, the query and form parameters, the multipart parts and the headers. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final List<Part> parts = new ArrayList<>();
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(1);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            body = readAll(exchange.getRequestBody());
            parseQuery(exchange.getRequestURI().getRawQuery());
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public List<Part> parts(String name) {
            List<Part> named = new ArrayList<>();
            for (Part part : parts) {
                if (part.name.equals(name)) {
                    named.add(part);
                }
            }
            return named;
        }

        private void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headerStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headerStart);
                if (next < 0 || headerStart > body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                Part part = new Part();
                for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-type:")) {
                        part.contentType = line.substring(13).trim();
                    } else if (lower.startsWith("content-disposition:")) {
                        part.name = attribute(line, "name");
                        part.fileName = attribute(line, "filename");
                    }
                }
                int dataStart = headerEnd + 4;
                // Part data stops two bytes before the next delimiter, dropping the CRLF in front
                // of it; the closing --boundary-- has no later delimiter, so the loop ends there.
                part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, next - 2));
                if (part.name != null) {
                    parts.add(part);
                    if (part.fileName == null) {
                        params.put(part.name, part.text());
                    }
                }
                start = next;
            }
        }

        private static String attribute(String line, String name) {
            String key = "; " + name + "=\"";
            int at = line.indexOf(key);
            if (at < 0) {
                return null;
            }
            int from = at + key.length();
            return line.substring(from, line.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] target, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
                for (int j = 0; j < target.length; j++) {
                    if (data[i + j] != target[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }
}
