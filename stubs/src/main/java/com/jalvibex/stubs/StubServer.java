package com.jalvibex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's server (the real one can't be had); written from the SDK's callers
 * (serverapi.JalvibexService, SessionCreator, CreateSessionResponse). It listens on 127.0.0.1 on a free
 * port, keeps every request it receives (method, path, headers, body) for tests to read, and answers as
 * the SDK's code expects.
 *
 * Routes are matched by method and path prefix, the last added first. To serve another request of the
 * SDK, add one line to {@link #addDefaultRoutes()} (or call {@link #route} from a test).
 * Unknown requests are kept too and answered 404 {"ok":false}.
 *
 * Run on its own: {@code java -cp stubs/target/classes com.jalvibex.stubs.StubServer [port]}.
 */
public final class StubServer implements AutoCloseable {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        /** The body as text (gunzipped when the SDK sent it gzip-encoded). */
        public String bodyText() {
            byte[] b = body;
            if ("gzip".equalsIgnoreCase(header("Content-Encoding"))) {
                try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(body))) {
                    b = readAll(in);
                } catch (IOException e) {
                    return "<gzip body, " + body.length + " bytes>";
                }
            }
            return new String(b, StandardCharsets.UTF_8);
        }

        /** The body read as a zip (the report bundle of PUT /bundles/): entry name -> text, in zip order. */
        public Map<String, String> zipEntries() throws IOException {
            Map<String, String> entries = new LinkedHashMap<>();
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(body))) {
                for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    entries.put(e.getName(), new String(readAll(in), StandardCharsets.UTF_8));
                }
            }
            return entries;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)";
        }
    }

    /** An answer: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Reply handle(Request request, StubServer server) throws IOException;
    }

    private static final class Route {
        final String method;
        final String pathPrefix;
        final Handler handler;

        Route(String method, String pathPrefix, Handler handler) {
            this.method = method;
            this.pathPrefix = pathPrefix;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();

    /** Starts on the given port of 127.0.0.1 (0 = any free port). */
    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        addDefaultRoutes();
        server.start();
    }

    public StubServer() throws IOException {
        this(0);
    }

    /** The SDK's requests, as Retrofit sends them from the "endpoint" setting (JalvibexService). */
    private void addDefaultRoutes() {
        // createSession: CreateSessionResponse {ok, result{access_token, anonymous, config{allow_anonymous}}}
        route("POST", "/api/v1/sessions", (r, s) -> Reply.json(200,
                "{\"ok\":true,\"result\":{\"access_token\":\"stub-access-" + s.nextId()
                        + "\",\"anonymous\":false,\"config\":{\"allow_anonymous\":true}}}"));
        // createIssueStep1 (UploadHelper.uploadIssue): CreateIssueResponse {ok, result{issue_id, recording_id, endpoint}};
        // endpoint is where the SDK then PUTs the report bundle (AmazonService.uploadBundle), here this server.
        route("POST", "/api/v1/issues", (r, s) -> {
            int id = s.nextId();
            return Reply.json(200, "{\"ok\":true,\"result\":{\"issue_id\":\"issue-" + id + "\",\"recording_id\":\"rec-" + id
                    + "\",\"endpoint\":\"" + s.url() + "bundles/issue-" + id + "\"}}");
        });
        // the report bundle (zip) of an issue; kept with the request
        route("PUT", "/bundles/", (r, s) -> new Reply(200, null, new byte[0]));
        // feedback thread (FeedbackMessageSender, MessageFetcher): v2 apps/{app_token}/feedback/threads/_/messages
        route("POST", "/v2/apps/", (r, s) -> r.path.endsWith("/feedback/threads/_/messages") ? Reply.json(200,
                "{\"ok\":true,\"result\":" + s.addFeedbackMessage("user", jsonField(r.bodyText(), "text")) + "}") : null);
        route("GET", "/v2/apps/", (r, s) -> r.path.endsWith("/feedback/threads/_/messages") ? Reply.json(200,
                "{\"ok\":true,\"result\":{\"messages\":[" + String.join(",", s.feedbackMessages) + "]}}") : null);
    }

    /** The feedback thread: every posted message and every held reply, as the JSON the SDK parses. */
    public final List<String> feedbackMessages = new CopyOnWriteArrayList<>();

    /** Holds a reply of the app's developer in the feedback thread; the SDK gets it with its next fetch. */
    public String holdFeedbackReply(String text) {
        return addFeedbackMessage("developer", "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    private String addFeedbackMessage(String type, String jsonText) {
        String now = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now());
        String m = "{\"_id\":\"fb-" + nextId() + "\",\"type\":\"" + type + "\",\"status\":\"unread\",\"text\":"
                + jsonText + ",\"created_on\":\"" + now + "\",\"received_on\":\"" + now + "\"}";
        feedbackMessages.add(m);
        return m;
    }

    /** The raw JSON string value of a key in a small JSON text (quotes and escapes kept), or null. */
    static String jsonField(String json, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"" + key + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(json);
        return m.find() ? m.group(1) : "null";
    }

    /** Adds a route; it wins over the routes added before it. */
    public StubServer route(String method, String pathPrefix, Handler handler) {
        routes.add(0, new Route(method, pathPrefix, handler));
        return this;
    }

    /** Base URL for the SDK's "endpoint" option, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public int nextId() {
        return counter.incrementAndGet();
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** The requests whose method and path match (path by prefix). */
    public List<Request> requests(String method, String pathPrefix) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    /** Waits up to timeoutMs for at least count requests matching method and path; returns them. */
    public List<Request> await(String method, String pathPrefix, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Request> found = requests(method, pathPrefix);
        while (found.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            found = requests(method, pathPrefix);
        }
        return found;
    }

    /** A readable dump of what was received. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Request r : requests) {
            sb.append(r).append('\n');
            for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
                sb.append("  ").append(h.getKey()).append(": ").append(String.join(", ", h.getValue())).append('\n');
            }
            String text = r.bodyText();
            if (!text.isEmpty()) sb.append("  ").append(text.length() > 4000 ? text.substring(0, 4000) + "..." : text).append('\n');
        }
        return sb.toString();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, new ArrayList<>(v)));
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = readAll(in);
            }
            Request request = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), headers, body);
            requests.add(request);

            Reply reply = null;
            for (Route route : routes) {
                if (route.method.equals(request.method) && request.path.startsWith(route.pathPrefix)) {
                    reply = route.handler.handle(request, this);
                    if (reply != null) break; // a handler may decline with null
                }
            }
            if (reply == null) {
                reply = Reply.json(404, "{\"ok\":false,\"error\":{\"code\":404,\"message\":\"no stub route\"}}");
            }
            if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server at " + s.url() + " (Ctrl-C stops it; requests are printed as they come)");
        int seen = 0;
        while (true) {
            Thread.sleep(500);
            List<Request> all = s.requests();
            for (; seen < all.size(); seen++) System.out.println(all.get(seen) + "\n  " + all.get(seen).bodyText());
        }
    }
}
