// Stand-in for the app's backend server: the partner codes (parlgn, parreg) and the external invitations a new
// user answers (getinv, haninv with from_user_id), and the partner bindings that usrlgn also keeps.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps partner bindings and external invitations in the shared Store. parlgn and parreg find the
 * user bound to a partner account through boundUser and open a session through loggedIn. getinv
 * and haninv gather invitations through invitationsFor, which matches partner invitations by the
 * bound account id and "book" invitations by user name. bind keeps each partner account on at most
 * one user, so boundUser finds a single owner.
 */
class PartnerCodes {
    static final String[] PARTNERS = {"sina", "qq"};

    private final StubServer server;
    private final Store store;

    PartnerCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.on("parlgn", this::parlgn);
        server.on("parreg", this::parreg);
        server.on("getinv", this::getinv);
        server.on("haninv", this::haninv);
    }

    // ---- bindings ----

    /** The user bound to that partner account, or null. */
    static Store.User boundUser(Store store, String code, String partnerId) {
        if (partnerId.isEmpty()) return null;
        for (Store.User u : store.users.values()) {
            String[] b = u.partners.get(code);
            if (b != null && b[0].equals(partnerId)) return u;
        }
        return null;
    }

    /** Binds the partner account to u (and to no one else), with its latest token and expiry. */
    static void bind(Store store, Store.User u, String code, String partnerId, String token, String expire) {
        Store.User other = boundUser(store, code, partnerId);
        if (other != null && other != u) other.partners.remove(code);
        u.partners.put(code, new String[] {partnerId, token, expire});
    }

    /** The login replies' partner[]. */
    static JsonArray partnersJson(Store.User u) {
        JsonArray partners = new JsonArray();
        for (Map.Entry<String, String[]> e : u.partners.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("partner_code", e.getKey());
            o.addProperty("partner_id", e.getValue()[0]);
            o.addProperty("partner_token", e.getValue()[1]);
            o.addProperty("partner_expire", e.getValue()[2]);
            partners.add(o);
        }
        return partners;
    }

    // ---- codes ----

    /** Login with a partner account: the bound user's name, password hash and a new session, or is_registed false. */
    private void parlgn(Request req, JsonObject out) throws StubServer.Failed {
        String code = partnerCode(req);
        Store.User u = boundUser(store, code, req.get("partner_id").trim());
        if (u == null) {
            out.addProperty("is_registed", "false");
            return;
        }
        bind(store, u, code, req.get("partner_id").trim(), req.get("partner_token"), req.get("partner_expire"));
        loggedIn(u, req, out);
        out.addProperty("is_registed", "true");
        out.addProperty("user_name", u.userName);
        out.addProperty("password", u.passwordMd5);
    }

    /** A new user bound to the partner account; the password comes as plain text. */
    private void parreg(Request req, JsonObject out) throws StubServer.Failed {
        String code = partnerCode(req);
        String partnerId = req.get("partner_id").trim();
        String nick = req.get("nick").trim();
        String userName = req.get("user_name").trim();
        String password = req.get("password");
        if (partnerId.isEmpty()) throw new StubServer.Failed("无法获取合作网站帐号");
        if (boundUser(store, code, partnerId) != null) throw new StubServer.Failed("该帐号已注册，请直接登录");
        if (nick.isEmpty()) throw new StubServer.Failed("昵称不能为空");
        if (userName.isEmpty()) throw new StubServer.Failed("用户名不能为空");
        if (password.isEmpty()) throw new StubServer.Failed("密码不能为空");
        if (store.userByName(userName) != null) throw new StubServer.Failed("该用户名已被注册");
        if (req.hasFile() && req.file.length == 0) throw new StubServer.Failed("头像上传失败");
        Store.User u = store.addUser(userName, nick, password);
        if (req.hasFile()) u.portrait = server.storeUpload(req);
        bind(store, u, code, partnerId, req.get("partner_token"), req.get("partner_expire"));
        loggedIn(u, req, out);
        boolean waiting = false;
        for (Store.Invitation i : invitationsFor(u)) waiting |= i.acceptStatus == 0;
        out.addProperty("has_invitation", String.valueOf(waiting));
    }

    /** The external invitations addressed to the viewer, one entry per inviter. */
    private void getinv(Request req, JsonObject out) {
        JsonArray users = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (Store.Invitation i : invitationsFor(req.viewer)) {
            if (seen.contains(i.fromUserId)) continue;
            Store.User from = store.users.get(i.fromUserId);
            if (from == null) continue;
            seen.add(i.fromUserId);
            JsonObject o = new JsonObject();
            o.addProperty("user_id", from.id);
            o.addProperty("user_nick", from.nick);
            o.addProperty("user_portrait", from.portrait);
            o.addProperty("accept_status", status(req.viewer, from.id));
            users.add(o);
        }
        out.add("users", users);
    }

    /**
     * Answers the external invitations of from_user_id; accepting makes the viewer a reader ("亲友") of the
     * inviter's babies. (The internal variant, with baby_id, is RelationCodes'.)
     */
    private void haninv(Request req, JsonObject out) throws StubServer.Failed {
        if (!req.get("baby_id").trim().isEmpty()) {
            RelationCodes.answerInvitation(store, req);
            return;
        }
        String from = req.get("from_user_id").trim();
        if (from.isEmpty()) throw new StubServer.Failed("未知的请求");
        List<Store.Invitation> mine = new ArrayList<>();
        for (Store.Invitation i : invitationsFor(req.viewer))
            if (i.fromUserId.equals(from)) mine.add(i);
        if (mine.isEmpty()) throw new StubServer.Failed("没有这个邀请");
        boolean accept = req.flag("is_accept");
        for (Store.Invitation i : mine) i.acceptStatus = accept ? 1 : 2;
        if (!accept) return;
        Date now = new Date(req.now);
        for (Store.Baby b : store.babiesOf(from, 0)) {
            Store.Membership m = store.membershipOrNew(req.viewer.id, b.id);
            if (m.permission == 3) {
                m.permission = 2;
                m.relation = "亲友";
            }
            m.visitorFlag = 0;
            m.updated = now;
        }
    }

    // ---- helpers ----

    private static String partnerCode(Request req) throws StubServer.Failed {
        String code = req.get("partner_code").trim();
        for (String p : PARTNERS) if (p.equals(code)) return code;
        throw new StubServer.Failed("不支持的合作网站");
    }

    /** A new session for u, as usrlgn makes it, and the login reply's user part. */
    private void loggedIn(Store.User u, Request req, JsonObject out) {
        u.sessionId = UUID.randomUUID().toString().replace("-", "");
        u.sessionSeen = req.now;
        u.lastLogin = new Date(req.now);
        for (String k : AccountCodes.MOBILE_KEYS) u.mobileInfo.put(k, req.get(k));
        out.addProperty("session_id", u.sessionId);
        AccountCodes.merge(out, store.userJson(u, req.now, server.sessionLifetime()));
        out.add("partner", partnersJson(u));
    }

    /** Invitations addressed to u: to a partner account bound to u, or by mail or SMS to u's user name. */
    private List<Store.Invitation> invitationsFor(Store.User u) {
        List<Store.Invitation> out = new ArrayList<>();
        for (Store.Invitation i : store.invitations) {
            String[] b = u.partners.get(i.partnerCode);
            boolean toU = "book".equals(i.partnerCode) ? i.address.equalsIgnoreCase(u.userName)
                    : b != null && b[0].equals(i.address);
            if (toU) out.add(i);
        }
        return out;
    }

    /** 1 when any invitation from that inviter was accepted, else 0 while one waits, else 2. */
    private int status(Store.User u, String fromUserId) {
        int status = 2;
        for (Store.Invitation i : invitationsFor(u)) {
            if (!i.fromUserId.equals(fromUserId)) continue;
            if (i.acceptStatus == 1) return 1;
            if (i.acceptStatus == 0) status = 0;
        }
        return status;
    }
}
