// Stand-in for a partner's sign-in service and open platform (QQPlatform, SinaPlatform): its accounts, the
// tokens that signing in hands out, who follows whom and the posts it received, served over HTTP under
// <server>/<path>/ with the JDK's HTTP server of StubServer. Its state is guarded by the server's store.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Keeps one platform's accounts, tokens and received posts in memory and serves them over the
 * JDK's HTTP server. exchange parses the query, the form or the multipart body into a Call, then
 * runs the subclass's answer while holding the store's monitor, and turns a null reply into 404.
 * holder throws Expired once now reaches a token's stored expiry. Unlike a real open platform,
 * every new account follows and is followed by all earlier ones.
 */
public abstract class PartnerPlatform {

    public static class Account {
        public String id;                   // QQ openid, Sina uid
        public String name;                 // the account name typed at sign-in
        public String nick;
        public String avatar = "";          // served http URL
        public final List<String> follows = new ArrayList<>();     // ids of the accounts it follows
    }

    public static class Post {
        public int id;
        public String accountId;
        public String text;
        public byte[] picture;              // null for text only
        public final Map<String, String> fields = new LinkedHashMap<>();
        public Date date = new Date();
    }

    /** One parsed request: query and form fields, and the file part if any. */
    static class Call {
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] file;

        Call(String path) { this.path = path; }

        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int integer(String key, int dflt) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
    }

    /** A reply: status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    protected final StubServer server;
    private final String path;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** token to {account id, expiry in millis}. */
    private final Map<String, Object[]> tokens = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private long tokenLifetimeSeconds = 90L * 24 * 60 * 60;

    PartnerPlatform(StubServer server, String path) {
        this.server = server;
        this.path = path;
    }

    /** The address its setting (kxg.qq.graph, kxg.sina.api) points at. */
    public String url() { return server.baseUrl() + path; }

    /** The context path it serves under, e.g. "/qq/". */
    String contextPath() { return path + "/"; }

    /** A new account id of the platform's form. */
    abstract String newAccountId();

    /** Answers one call (state locked). */
    abstract Reply answer(Call call, long now) throws IOException;

    // ---- state, for the platform's handlers and for tests ----

    /** The account with that name, made as signing in first makes it (nick = the name) when there is none. */
    public Account account(String name) {
        synchronized (server.store()) {
            for (Account a : accounts.values())
                if (a.name.equals(name)) return a;
            return addAccount(name, name);
        }
    }

    /** A new account; it follows every other account and every other account follows it. */
    public Account addAccount(String name, String nick) {
        synchronized (server.store()) {
            Account a = new Account();
            a.id = newAccountId();
            a.name = name;
            a.nick = nick;
            a.avatar = server.fileUrl(server.store().putFile(avatarPng(a.id), ".png"));
            for (Account other : accounts.values()) {
                other.follows.add(a.id);
                a.follows.add(other.id);
            }
            accounts.put(a.id, a);
            return a;
        }
    }

    public Account accountById(String id) {
        synchronized (server.store()) {
            return accounts.get(id);
        }
    }

    /** Every post it received, oldest first. */
    public List<Post> posts() {
        synchronized (server.store()) {
            return List.copyOf(posts);
        }
    }

    /** The posts the account sent, oldest first. */
    public List<Post> postsOf(Account a) {
        synchronized (server.store()) {
            List<Post> out = new ArrayList<>();
            for (Post p : posts) if (p.accountId.equals(a.id)) out.add(p);
            return out;
        }
    }

    /** How long the tokens handed out from now on stay valid. */
    public void setTokenLifetime(long seconds) {
        synchronized (server.store()) {
            tokenLifetimeSeconds = seconds;
        }
    }

    /** Withdraws the account's tokens, as revoking the app's access on the platform does. */
    public void revoke(Account a) {
        synchronized (server.store()) {
            tokens.values().removeIf(t -> a.id.equals(t[0]));
        }
    }

    /** A new token for the account; returns {token, lifetime in seconds}. */
    String[] grant(Account a, long now) {
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        tokens.put(token, new Object[] {a.id, now + tokenLifetimeSeconds * 1000});
        return new String[] {token, String.valueOf(tokenLifetimeSeconds)};
    }

    /** The account the token belongs to; null when it is unknown; throws when it has expired. */
    Account holder(String token, long now) throws Expired {
        Object[] t = tokens.get(token);
        if (t == null) return null;
        if (now >= (Long) t[1]) throw new Expired();
        return accounts.get((String) t[0]);
    }

    static class Expired extends Exception {
        private static final long serialVersionUID = 1L;
    }

    Post addPost(Account a, String text, byte[] picture, Call call) {
        Post p = new Post();
        p.id = posts.size() + 1;
        p.accountId = a.id;
        p.text = text;
        p.picture = picture;
        p.fields.putAll(call.params);
        posts.add(p);
        return p;
    }

    /** The accounts a follows, from index start, at most count; total in out[0]. */
    List<Account> follows(Account a, int start, int count, int[] total) {
        List<Account> page = new ArrayList<>();
        total[0] = a.follows.size();
        for (int i = Math.max(0, start); i < a.follows.size() && page.size() < count; i++)
            page.add(accounts.get(a.follows.get(i)));
        return page;
    }

    Account accountByName(String name) {
        for (Account a : accounts.values())
            if (a.name.equals(name)) return a;
        return null;
    }

    byte[] avatarOf(String accountId) {
        Account a = accounts.get(accountId);
        if (a == null) return null;
        return server.store().files.get(a.avatar.substring(a.avatar.lastIndexOf('/') + 1));
    }

    /** A plain 160x160 PNG in a colour of its own. */
    private static byte[] avatarPng(String id) {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xFF) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- HTTP ----

    void exchange(HttpExchange ex) throws IOException {
        try {
            Call call = new Call(ex.getRequestURI().getPath().substring(path.length()));
            readForm(ex.getRequestURI().getRawQuery(), call.params);
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    Request r = Request.parse(type, body);
                    call.params.putAll(r.params);
                    call.file = r.file;
                } else {
                    readForm(new String(body, StandardCharsets.UTF_8), call.params);
                }
            }
            Reply reply;
            synchronized (server.store()) {
                reply = answer(call, System.currentTimeMillis());
            }
            if (reply == null) reply = Reply.text(404, "not found");
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void readForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
