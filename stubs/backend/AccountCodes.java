// Stand-in for the app's backend server: the account codes (usrlgn, fgtpwd, chgpwd, chgpfl, frdpfl) and
// updver, search, sugges, each worked out from the server's state.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

class AccountCodes {
    static final String[] MOBILE_KEYS =
            {"mobile_model", "mobile_os_version", "mobile_resolution", "kaixinguo_version"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StubServer server;
    private final Store store;

    AccountCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.on("usrlgn", this::usrlgn);
        server.on("fgtpwd", this::fgtpwd);
        server.on("chgpwd", this::chgpwd);
        server.on("chgpfl", this::chgpfl);
        server.on("frdpfl", this::frdpfl);
        server.on("updver", this::updver);
        server.on("search", this::search);
        server.on("sugges", this::sugges);
    }

    /** Password login, or session renewal when renew_only is "true"; never answers timeou. */
    private void usrlgn(Request req, JsonObject out) throws StubServer.Failed {
        Store.User u = store.userByName(req.get("user_name").trim());
        if (u == null || !u.passwordMd5.equalsIgnoreCase(req.get("password").trim()))
            throw new StubServer.Failed("用户名或密码错误");
        u.sessionId = UUID.randomUUID().toString().replace("-", "");
        u.sessionSeen = req.now;
        u.lastLogin = new Date(req.now);
        if (!req.flag("renew_only"))
            for (String k : MOBILE_KEYS) u.mobileInfo.put(k, req.get(k));
        for (String p : PartnerCodes.PARTNERS) {
            String id = req.get(p + "_id");
            if (!id.isEmpty()) PartnerCodes.bind(store, u, p, id, req.get(p + "_token"), req.get(p + "_expire"));
        }
        out.addProperty("session_id", u.sessionId);
        merge(out, store.userJson(u, req.now, server.sessionLifetime()));
        out.add("partner", PartnerCodes.partnersJson(u));
    }

    /** Sets a new random password and records the mail that would carry it. */
    private void fgtpwd(Request req, JsonObject out) throws StubServer.Failed {
        Store.User u = store.userByName(req.get("user_name").trim());
        if (u == null) throw new StubServer.Failed("对不起，没有这个用户");
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++) pwd.append(chars.charAt(RANDOM.nextInt(chars.length())));
        u.passwordMd5 = Store.md5(pwd.toString());
        store.sentMails.add(new String[] {u.userName, "密码重置",
                u.nick + "，您好！您的新密码是：" + pwd + "，请登录后尽快修改。"});
    }

    /** old_password is MD5 upper hex, new_password plain text. */
    private void chgpwd(Request req, JsonObject out) throws StubServer.Failed {
        if (!req.viewer.passwordMd5.equalsIgnoreCase(req.get("old_password").trim()))
            throw new StubServer.Failed("原密码错误");
        String np = req.get("new_password");
        if (np.isEmpty()) throw new StubServer.Failed("新密码不能为空");
        req.viewer.passwordMd5 = Store.md5(np);
    }

    /** New nick and, when a file came, a new portrait under a new unique URL. */
    private void chgpfl(Request req, JsonObject out) throws StubServer.Failed {
        String nick = req.get("user_nick").trim();
        if (nick.isEmpty()) throw new StubServer.Failed("昵称不能为空");
        if (req.hasFile() && req.file.length == 0) throw new StubServer.Failed("头像上传失败");
        req.viewer.nick = nick;
        if (req.hasFile()) req.viewer.portrait = server.storeUpload(req);
        out.addProperty("user_nick", req.viewer.nick);
        out.addProperty("user_portrait", req.viewer.portrait);
    }

    /** A user's profile: User shape, babies (viewer's side) and their relations to the viewer's own babies. */
    private void frdpfl(Request req, JsonObject out) throws StubServer.Failed {
        Store.User u = store.users.get(req.get("query_user_id"));
        if (u == null) throw new StubServer.Failed("没有这个用户");
        merge(out, store.userJson(u, req.now, server.sessionLifetime()));
        out.add("ownbabies", store.babiesJson(store.babiesOf(u.id, 0, 1), req.viewer.id));
        out.add("followbabies", store.babiesJson(store.babiesOf(u.id, 2), req.viewer.id));
        JsonArray relations = new JsonArray();
        for (Store.Baby b : store.babiesOf(req.viewer.id, 0)) {
            Store.Membership m = store.membership(u.id, b.id);
            if (m != null) relations.add(Store.relationJson(m));
        }
        out.add("relations", relations);
    }

    /** The version record for platform 0 (Android); other platforms have none (version_code 0). */
    private void updver(Request req, JsonObject out) {
        boolean android = req.integer("platform", 0) == 0;
        out.addProperty("version_code", android ? store.versionCode : 0);
        out.addProperty("version_name", android ? store.versionName : "");
        out.addProperty("version_description", android ? store.versionDescription : "");
        out.addProperty("package_path",
                android && !store.packageFile.isEmpty() ? server.fileUrl(store.packageFile) : "");
    }

    /** Users (type 0) and babies (type 1) whose nick contains the key. */
    private void search(Request req, JsonObject out) throws StubServer.Failed {
        String key = req.get("nick_key").trim().toLowerCase();
        if (key.isEmpty()) throw new StubServer.Failed("请输入要搜索的昵称");
        JsonArray results = new JsonArray();
        for (Store.User u : store.users.values()) {
            if (!u.nick.toLowerCase().contains(key)) continue;
            JsonObject o = store.userJson(u, req.now, server.sessionLifetime());
            o.addProperty("type", 0);
            results.add(o);
        }
        for (Store.Baby b : store.babies.values()) {
            if (b.deleted || !b.nick.toLowerCase().contains(key)) continue;
            JsonObject o = store.babyJson(b, req.viewer.id);
            o.addProperty("type", 1);
            results.add(o);
        }
        out.add("results", results);
    }

    private void sugges(Request req, JsonObject out) throws StubServer.Failed {
        String text = req.get("suggest_text").trim();
        if (text.isEmpty()) throw new StubServer.Failed("请输入您的意见");
        store.suggestions.add(new String[] {req.viewer.id, text, Store.date(new Date(req.now))});
    }

    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) into.add(e.getKey(), e.getValue());
    }
}
