// Stand-in for the app's backend server: the HTTP side. One POST endpoint (any path) dispatching on send_code,
// GET /files/<name> serving uploaded files, session checks, and the reply envelope NetworkHelper reads.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** One send code's work: fill {@code out} with the reply keys, or throw {@link Failed}. */
    public interface Handler {
        void handle(Request req, JsonObject out) throws Failed;
    }

    /** Makes the reply "failed" with the note the app shows. */
    public static class Failed extends Exception {
        private static final long serialVersionUID = 1L;

        public Failed(String note) { super(note); }
    }

    /** Codes the app sends without a session (protocol.md §0.4). */
    public static final Set<String> OPEN_CODES = Set.of("usrlgn", "parlgn", "parreg", "fgtpwd");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store = new Store();
    private final Map<String, Handler> codes = new HashMap<>();
    private final QQPlatform qq = new QQPlatform(this);
    private final SinaPlatform sina = new SinaPlatform(this);
    private final HttpServer http;
    private final ExecutorService pool;
    private long sessionLifetime = 2 * 60 * 60 * 1000L;

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public StubServer(int port) throws IOException {
        new AccountCodes(this).register();
        new BabyCodes(this).register();
        new PostCodes(this).register();
        new PartnerCodes(this).register();
        new InviteCodes(this).register();
        new MessageCodes(this).register();
        new RelationCodes(this).register();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.createContext(qq.contextPath(), qq::exchange);
        http.createContext(sina.contextPath(), sina::exchange);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The endpoint the app posts to. */
    public String url() { return baseUrl() + "/mobile"; }

    public String fileUrl(String name) { return baseUrl() + "/files/" + name; }

    public Store store() { return store; }

    /** The QQ sign-in and open platform stand-in, served under /qq (setting kxg.qq.graph). */
    public QQPlatform qq() { return qq; }

    /** The Sina Weibo sign-in and API stand-in, served under /sina (setting kxg.sina.api). */
    public SinaPlatform sina() { return sina; }

    public void on(String code, Handler h) { codes.put(code, h); }

    /** Creates a user as registration would; returns the user id. */
    public String addUser(String userName, String nick, String plainPassword) {
        synchronized (store) {
            return store.addUser(userName, nick, plainPassword).id;
        }
    }

    /** The latest Android build that updver announces; apk may be null (no package then). */
    public void setVersion(int code, String name, String desc, byte[] apk) {
        synchronized (store) {
            store.versionCode = code;
            store.versionName = name == null ? "" : name;
            store.versionDescription = desc == null ? "" : desc;
            store.packageFile = apk == null ? "" : store.putFile(apk, ".apk");
        }
    }

    /** How long a session stays valid after its last use. */
    public void setSessionLifetime(long millis) {
        synchronized (store) {
            sessionLifetime = millis;
        }
    }

    public long sessionLifetime() { return sessionLifetime; }

    /** Mails the server would have sent: {to, subject, text}. */
    public List<String[]> sentMails() {
        synchronized (store) {
            return List.copyOf(store.sentMails);
        }
    }

    /** Stored suggestions: {user_id, text, date}. */
    public List<String[]> suggestions() {
        synchronized (store) {
            return List.copyOf(store.suggestions);
        }
    }

    /** Stores the request's uploaded file under a new unique name; returns its URL. */
    public String storeUpload(Request req) {
        return fileUrl(store.putFile(req.file, extension(req.fileName, req.file)));
    }

    private static String extension(String fileName, byte[] data) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.substring(dot).matches("\\.[A-Za-z0-9]{1,5}"))
            return fileName.substring(dot).toLowerCase();
        if (data.length > 3 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G')
            return ".png";
        if (data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) return ".jpg";
        return ".bin";
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if ("POST".equals(method)) {
                byte[] body = ex.getRequestBody().readAllBytes();
                JsonObject reply = dispatch(ex.getRequestHeaders().getFirst("Content-Type"), body);
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && ex.getRequestURI().getPath().startsWith("/files/")) {
                String name = ex.getRequestURI().getPath().substring("/files/".length());
                byte[] data;
                synchronized (store) {
                    data = store.files.get(name);
                }
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(name), data);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** Reads the envelope, checks the session, runs the code's handler and builds the reply. */
    JsonObject dispatch(String contentType, byte[] body) {
        long now = System.currentTimeMillis();
        JsonObject reply = new JsonObject();
        JsonObject out = new JsonObject();
        String code = "succes";
        String note = null;
        Request req = null;
        try {
            req = Request.parse(contentType, body);
        } catch (IllegalArgumentException e) {
            code = "failed";
            note = "数据错误";
        }
        if (req != null) {
            req.now = now;
            try {
                synchronized (store) {
                    Handler h = codes.get(req.code());
                    if (h == null) throw new Failed("未知的请求");
                    if (!OPEN_CODES.contains(req.code())) {
                        Store.User u = store.users.get(req.get("user_id"));
                        if (u == null || req.get("session_id").isEmpty()
                                || !u.sessionId.equals(req.get("session_id"))
                                || !Store.sessionLive(u, now, sessionLifetime)) {
                            code = "timeou";
                        } else {
                            u.sessionSeen = now;
                            req.viewer = u;
                        }
                    }
                    if (!"timeou".equals(code)) h.handle(req, out);
                }
            } catch (Failed f) {
                code = "failed";
                note = f.getMessage();
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = "failed";
                note = "服务器错误";
            }
        }
        reply.addProperty("receive_code", code);
        if (note != null) reply.addProperty("receive_note", note);
        reply.addProperty("last_sync_date", Store.date(new Date(now)));
        if ("succes".equals(code))
            for (Map.Entry<String, JsonElement> e : out.entrySet()) reply.add(e.getKey(), e.getValue());
        return reply;
    }

    /** Starts alone: [port] [user_name nick password]... ; prints the endpoint URL. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8321;
        StubServer s = new StubServer(port);
        for (int i = 1; i + 2 < args.length; i += 3)
            System.out.println("user " + args[i] + " id " + s.addUser(args[i], args[i + 1], args[i + 2]));
        System.out.println(s.url());
    }
}
