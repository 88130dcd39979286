// Stand-in for the app's backend server: following babies and the members' relations (bbypfl, folbby, itlinv,
// acpapl, chgfrd, delfrd, frdlst, and haninv with baby_id, which PartnerCodes hands over here). Permissions are
// 0 owner, 1 editor, 2 reader, 3 none; a user with none may be pending: invited (visitor_flag 1) or applying (2).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class RelationCodes {
    private final StubServer server;
    private final Store store;

    RelationCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.on("bbypfl", this::bbypfl);
        server.on("folbby", this::folbby);
        server.on("itlinv", this::itlinv);
        server.on("acpapl", this::acpapl);
        server.on("chgfrd", this::chgfrd);
        server.on("delfrd", this::delfrd);
        server.on("frdlst", this::frdlst);
    }

    /** A baby's profile for any viewer, from the viewer's side. */
    private void bbypfl(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.liveBaby(req.get("query_baby_id").trim());
        AccountCodes.merge(out, store.babyJson(b, req.viewer.id));
    }

    /** The viewer applies to follow the baby: pending with visitor_flag 2 until the owner answers. */
    private void folbby(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.liveBaby(req.get("baby_id").trim());
        Store.Membership m = store.membership(req.viewer.id, b.id);
        if (m != null && m.permission <= 2) throw new StubServer.Failed("您已经关注了这个宝宝");
        if (m != null && m.visitorFlag == 2) throw new StubServer.Failed("您已经申请过了，请等待管理员同意");
        if (m != null && m.visitorFlag == 1) throw new StubServer.Failed("管理员已邀请您关注，请同意邀请");
        pending(req.viewer.id, b.id, 2);
        MessageCodes.application(store, req.viewer.id, b.id, req.now);
    }

    /** The owner invites a user who does not follow the baby: pending with visitor_flag 1. */
    private void itlinv(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.ownBaby(req.viewer.id, req.get("baby_id").trim(), "只有管理员可以邀请");
        Store.User u = user(req);
        Store.Membership m = store.membership(u.id, b.id);
        if (m != null && m.permission <= 2) throw new StubServer.Failed("TA已经关注了这个宝宝");
        if (m != null && m.visitorFlag == 2) throw new StubServer.Failed("TA正在申请关注，请接受TA的申请");
        pending(u.id, b.id, 1);
        MessageCodes.invitation(store, req.viewer.id, u.id, b.id, req.now);
    }

    /** haninv with baby_id: the viewer answers the owner's invitation; accepting makes a reader ("亲友"). */
    static void answerInvitation(Store store, Request req) throws StubServer.Failed {
        Store.Membership m = store.membership(req.viewer.id, req.get("baby_id").trim());
        Store.Baby b = m == null ? null : store.babies.get(m.babyId);
        if (m == null || m.permission <= 2 || m.visitorFlag != 1 || b == null || b.deleted)
            throw new StubServer.Failed("没有这个邀请");
        answer(m, req.flag("is_accept"));
        MessageCodes.invitationAnswered(store, req.viewer.id, b.id, req.flag("is_accept"), req.now);
    }

    /** The owner answers a user's application; accepting makes a reader ("亲友"). */
    private void acpapl(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.ownBaby(req.viewer.id, req.get("baby_id").trim(), "只有管理员可以处理申请");
        Store.Membership m = store.membership(user(req).id, b.id);
        if (m == null || m.permission <= 2 || m.visitorFlag != 2) throw new StubServer.Failed("没有这个申请");
        answer(m, req.flag("is_accept"));
        MessageCodes.applicationAnswered(store, req.viewer.id, m.userId, b.id, req.flag("is_accept"), req.now);
    }

    /** The owner sets a member's permission (1 editor or 2 reader) and relation. */
    private void chgfrd(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.ownBaby(req.viewer.id, req.get("baby_id").trim(), "只有管理员可以修改用户关系");
        Store.Membership m = store.membership(user(req).id, b.id);
        if (m == null || m.permission > 2) throw new StubServer.Failed("TA还没有关注这个宝宝");
        if (m.permission == 0) throw new StubServer.Failed("不能修改管理员的关系");
        int permission = req.integer("user_permission", -1);
        if (permission != 1 && permission != 2) throw new StubServer.Failed("权限错误");
        String relation = req.get("user_relation").trim();
        m.permission = permission;
        m.relation = relation.isEmpty() ? "亲友" : relation;
        m.updated = Store.stamp();
        MessageCodes.relationChanged(store, req.viewer.id, m.userId, b.id, req.now);
    }

    /**
     * Ends a membership: the viewer leaves a baby (an owner cannot), or the owner removes a member. The
     * membership stays as a tombstone that frdlst and bbylst report with is_delete.
     */
    private void delfrd(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.liveBaby(req.get("to_baby_id").trim());
        String userId = req.get("from_user_id").trim();
        boolean self = userId.equals(req.viewer.id);
        if (!self && store.permission(req.viewer.id, b.id) != 0)
            throw new StubServer.Failed("只有管理员可以取消其他用户的关注");
        Store.Membership m = store.membership(userId, b.id);
        if (m == null || m.permission > 2)
            throw new StubServer.Failed(self ? "您还没有关注这个宝宝" : "TA还没有关注这个宝宝");
        if (m.permission == 0) throw new StubServer.Failed("管理员不能取消关注");
        m.deleted = true;
        m.updated = Store.stamp();
    }

    /**
     * The baby's members (owner, editors, readers) with their relations, for any viewer. With a last_sync_date
     * also is_delete items for the members removed since then who have not come back.
     */
    private void frdlst(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.liveBaby(req.get("query_baby_id").trim());
        Date now = Store.stamp();
        Date since = Store.parseSync(req.get("last_sync_date"));
        JsonArray friends = new JsonArray();
        List<String> gone = new ArrayList<>();
        for (Store.Membership m : store.memberships) {
            if (!m.babyId.equals(b.id)) continue;
            if (!m.deleted && m.permission <= 2) {
                friends.add(friendJson(m, false));
            } else if (m.deleted && since != null && m.updated.after(since) && !gone.contains(m.userId)
                    && store.permission(m.userId, b.id) > 2) {
                gone.add(m.userId);
                friends.add(friendJson(m, true));
            }
        }
        out.add("friends", friends);
        out.addProperty("last_sync_date", Store.syncMark(now));
    }

    // ---- helpers ----

    private JsonObject friendJson(Store.Membership m, boolean removed) {
        JsonObject o = store.userJson(store.users.get(m.userId), System.currentTimeMillis(), server.sessionLifetime());
        AccountCodes.merge(o, Store.relationJson(m));
        o.addProperty("is_delete", String.valueOf(removed));
        return o;
    }

    /** Marks the user pending on the baby (1 invited, 2 applying), with a new membership if there is none. */
    private void pending(String userId, String babyId, int flag) {
        Store.Membership m = store.membershipOrNew(userId, babyId);
        m.visitorFlag = flag;
        m.updated = Store.stamp();
    }

    private static void answer(Store.Membership m, boolean accept) {
        if (accept) {
            m.permission = 2;
            m.relation = "亲友";
        }
        m.visitorFlag = 0;
        m.updated = Store.stamp();
    }

    private Store.User user(Request req) throws StubServer.Failed {
        Store.User u = store.users.get(req.get("query_user_id").trim());
        if (u == null) throw new StubServer.Failed("没有这个用户");
        return u;
    }
}
