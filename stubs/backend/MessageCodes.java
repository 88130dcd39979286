// Stand-in for the app's backend server: the message centre (msgnum, sysmsg, cntmsg, relmsg), private mail
// (msgmil, msgmdl, milrtv, milsnd, murlst), the messages other codes give rise to (the relation codes call the
// hooks below; comments are read straight from the store; birthdays are made when they come near), and the
// seeding helpers a test uses to give users messages and mails.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageCodes {
    /** A birthday is announced this many days ahead (and on the day). */
    static final int BIRTHDAY_NOTICE_DAYS = 3;

    /** A system message: 0 notice, 1 birthday, 2 invitation accepted, 3 application accepted, 4 change. */
    public static class SystemMessage {
        public int id;
        public String toUserId;
        public int type;
        public String content = "";
        public String userId = "";          // the other user (types 2, 3, 4)
        public String babyId = "";          // the baby (types 1, 3, 4)
        public Date date = new Date();
        public boolean read;
    }

    /** An invitation (type 0: userId invites toUserId) or an application (type 1: userId applies to the owner). */
    public static class RelationMessage {
        public int id;
        public String toUserId;
        public int type;
        public String userId;
        public String babyId;
        public int acceptFlag;              // 0 pending, 1 accepted, 2 ignored
        public Date date = new Date();
        public boolean read;
    }

    /** A private mail; read is the recipient's, and each side may delete the conversation for itself. */
    public static class Mail {
        public int id;
        public String fromUserId;
        public String toUserId;
        public String content = "";
        public Date date = new Date();
        public boolean read;
        public final Set<String> deletedFor = new HashSet<>();

        boolean between(String a, String b) {
            return fromUserId.equals(a) && toUserId.equals(b) || fromUserId.equals(b) && toUserId.equals(a);
        }

        String partnerOf(String userId) { return fromUserId.equals(userId) ? toUserId : fromUserId; }
    }

    /** What the server keeps for the message centre (Store.messages). */
    public static class Messages {
        public final List<SystemMessage> system = new ArrayList<>();
        public final List<RelationMessage> relation = new ArrayList<>();
        public final List<Mail> mails = new ArrayList<>();
        /** Per user, the newest comment id the content tab has shown. */
        final Map<String, Integer> contentSeen = new HashMap<>();
        /** "user/baby" to when the user last loaded the baby's timeline. */
        final Map<String, Date> pathSeen = new HashMap<>();
        /** "user/baby/year" of the birthday reminders made. */
        final Set<String> birthdays = new HashSet<>();
        private int nextId = 1;
    }

    private final StubServer server;
    private final Store store;
    private final Messages box;

    MessageCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
        this.box = store.messages;
    }

    void register() {
        server.on("msgnum", this::msgnum);
        server.on("sysmsg", this::sysmsg);
        server.on("cntmsg", this::cntmsg);
        server.on("relmsg", this::relmsg);
        server.on("msgmil", this::msgmil);
        server.on("msgmdl", this::msgmdl);
        server.on("milrtv", this::milrtv);
        server.on("milsnd", this::milsnd);
        server.on("murlst", this::murlst);
    }

    // ---- message centre ----

    /**
     * The unread counts, the babies with posts by others since the viewer last loaded their timeline (my_baby
     * for permission 0/1, follow_baby for 2), and the viewer's 0/1 babies changed since last_sync_date.
     */
    private void msgnum(Request req, JsonObject out) throws StubServer.Failed {
        String me = req.viewer.id;
        birthdays(store, me, req.now);
        int system = 0, relation = 0, mail = 0;
        for (SystemMessage m : box.system) if (m.toUserId.equals(me) && !m.read) system++;
        for (RelationMessage m : box.relation) if (m.toUserId.equals(me) && !m.read && m.acceptFlag == 0) relation++;
        for (Mail m : box.mails) if (m.toUserId.equals(me) && !m.read && !m.deletedFor.contains(me)) mail++;
        int seen = box.contentSeen.getOrDefault(me, 0), content = 0;
        for (Store.Comment c : contentFor(me)) if (c.id > seen) content++;
        out.addProperty("system", system);
        out.addProperty("content", content);
        out.addProperty("relation", relation);
        out.addProperty("mail", mail);
        out.addProperty("my_baby", String.join(",", news(me, 0, 1)));
        out.addProperty("follow_baby", String.join(",", news(me, 2)));
        Request mine = new Request();
        mine.params.put("query_user_id", me);
        mine.params.put("query_type", "0,1");
        mine.params.put("last_sync_date", req.get("last_sync_date"));
        mine.viewer = req.viewer;
        mine.now = req.now;
        new BabyCodes(server).bbylst(mine, out);
    }

    /** The viewer's system messages, newest first, older than old_seq_id; those shown become read. */
    private void sysmsg(Request req, JsonObject out) {
        String me = req.viewer.id;
        birthdays(store, me, req.now);
        int before = req.integer("old_seq_id", Integer.MAX_VALUE), size = size(req);
        JsonArray messages = new JsonArray();
        for (int i = box.system.size() - 1; i >= 0 && messages.size() < size; i--) {
            SystemMessage m = box.system.get(i);
            if (!m.toUserId.equals(me) || m.id >= before) continue;
            m.read = true;
            JsonObject o = new JsonObject();
            o.addProperty("message_id", String.valueOf(m.id));
            o.addProperty("message_type", m.type);
            o.addProperty("message_content", m.content);
            o.addProperty("message_date", Store.date(m.date));
            Store.User u = store.users.get(m.userId);
            if (u != null) {
                o.addProperty("user_id", u.id);
                o.addProperty("user_nick", u.nick);
                o.addProperty("user_portrait", u.portrait);
            }
            Store.Baby b = store.babies.get(m.babyId);
            if (b != null) {
                o.addProperty("baby_id", b.id);
                o.addProperty("baby_nick", b.nick);
            }
            messages.add(o);
        }
        out.add("messages", messages);
    }

    /**
     * The newest comments by others on the viewer's posts or answering the viewer's comments, each with its
     * post and the comment it answers; there are no further pages, so all of them count as read.
     */
    private void cntmsg(Request req, JsonObject out) {
        String me = req.viewer.id;
        List<Store.Comment> all = contentFor(me);
        PostCodes posts = new PostCodes(server);
        JsonArray comments = new JsonArray();
        for (Store.Comment c : all) {
            box.contentSeen.merge(me, c.id, Math::max);
            if (comments.size() >= size(req)) continue;
            JsonObject o = posts.commentJson(c);
            o.add("post", posts.postJson(store.posts.get(c.postId), 0));
            Store.Comment replied = replied(c);
            if (replied != null) o.add("reply_comment", posts.commentJson(replied));
            comments.add(o);
        }
        out.add("comments", comments);
    }

    /** Invitations to the viewer and applications to the viewer's babies, newest first, after offset. */
    private void relmsg(Request req, JsonObject out) {
        String me = req.viewer.id;
        int skip = Math.max(0, req.integer("offset", 0)), size = size(req);
        JsonArray messages = new JsonArray();
        for (int i = box.relation.size() - 1; i >= 0 && messages.size() < size; i--) {
            RelationMessage m = box.relation.get(i);
            Store.User u = store.users.get(m.userId);
            Store.Baby b = store.babies.get(m.babyId);
            if (!m.toUserId.equals(me) || u == null || b == null || skip-- > 0) continue;
            m.read = true;
            JsonObject o = store.userJson(u, req.now, server.sessionLifetime());
            AccountCodes.merge(o, store.babyJson(b, me));
            o.addProperty("type", m.type);
            o.addProperty("accept_flag", m.acceptFlag);
            messages.add(o);
        }
        out.add("messages", messages);
    }

    // ---- private mail ----

    /**
     * One entry per correspondent, latest conversation first, from_user_* being the other party; old_seq_id
     * is the correspondent after whose conversation the page goes on. The mails of the conversations shown
     * become read.
     */
    private void msgmil(Request req, JsonObject out) {
        String me = req.viewer.id;
        Map<String, List<Mail>> talks = new LinkedHashMap<>();
        for (int i = box.mails.size() - 1; i >= 0; i--) {
            Mail m = box.mails.get(i);
            if ((m.fromUserId.equals(me) || m.toUserId.equals(me)) && !m.deletedFor.contains(me))
                talks.computeIfAbsent(m.partnerOf(me), k -> new ArrayList<>()).add(m);
        }
        List<String> partners = new ArrayList<>(talks.keySet());
        String after = req.get("old_seq_id").trim();
        int from = after.isEmpty() ? 0 : partners.indexOf(after) + 1;
        if (from == 0 && !after.isEmpty()) from = partners.size();     // an unknown cursor: nothing follows
        JsonArray mails = new JsonArray();
        for (int i = from; i < partners.size() && mails.size() < size(req); i++) {
            List<Mail> talk = talks.get(partners.get(i));
            Store.User partner = store.users.get(partners.get(i));
            for (Mail m : talk) if (m.toUserId.equals(me)) m.read = true;
            Mail last = talk.get(0);
            JsonObject o = new JsonObject();
            o.addProperty("mail_id", String.valueOf(last.id));
            o.addProperty("to_user_id", me);
            o.addProperty("from_user_id", partners.get(i));
            o.addProperty("from_user_nick", partner == null ? "" : partner.nick);
            o.addProperty("from_user_portrait", partner == null ? "" : partner.portrait);
            o.addProperty("mail_content", last.content);
            o.addProperty("send_date", Store.date(last.date));
            o.addProperty("total_mail_number", talk.size());
            mails.add(o);
        }
        out.add("mails", mails);
    }

    /** Deletes the whole conversation with from_user_id, for the viewer only. */
    private void msgmdl(Request req, JsonObject out) throws StubServer.Failed {
        String me = req.viewer.id, partner = req.get("from_user_id").trim();
        if (!store.users.containsKey(partner)) throw new StubServer.Failed("没有这个用户");
        for (Mail m : box.mails) if (m.between(me, partner)) m.deletedFor.add(me);
    }

    /** The mails between the viewer and query_user_id, newest first, older than old_seq_id; those received become read. */
    private void milrtv(Request req, JsonObject out) throws StubServer.Failed {
        String me = req.viewer.id, partner = req.get("query_user_id").trim();
        if (!store.users.containsKey(partner)) throw new StubServer.Failed("没有这个用户");
        int before = req.integer("old_seq_id", Integer.MAX_VALUE), size = size(req), total = 0;
        for (Mail m : box.mails) if (m.between(me, partner) && !m.deletedFor.contains(me)) total++;
        JsonArray mails = new JsonArray();
        for (int i = box.mails.size() - 1; i >= 0 && mails.size() < size; i--) {
            Mail m = box.mails.get(i);
            if (!m.between(me, partner) || m.deletedFor.contains(me) || m.id >= before) continue;
            if (m.toUserId.equals(me)) m.read = true;
            Store.User from = store.users.get(m.fromUserId);
            JsonObject o = new JsonObject();
            o.addProperty("mail_id", String.valueOf(m.id));
            o.addProperty("to_user_id", m.toUserId);
            o.addProperty("from_user_id", m.fromUserId);
            o.addProperty("mail_content", m.content);
            o.addProperty("send_date", Store.date(m.date));
            o.addProperty("from_user_nick", from.nick);
            o.addProperty("from_user_portrait", from.portrait);
            o.addProperty("total_mail_number", total);
            mails.add(o);
        }
        out.add("mails", mails);
    }

    /** A mail to another user; unread until the recipient sees it. */
    private void milsnd(Request req, JsonObject out) throws StubServer.Failed {
        String to = req.get("to_user_id").trim(), content = req.get("mail_content").trim();
        if (!store.users.containsKey(to)) throw new StubServer.Failed("没有这个用户");
        if (to.equals(req.viewer.id)) throw new StubServer.Failed("不能给自己发私信");
        if (content.isEmpty()) throw new StubServer.Failed("输入不能为空");
        out.addProperty("mail_id", String.valueOf(addMail(store, req.viewer.id, to, content, req.now).id));
    }

    /** The users sharing a baby with the viewer, then the viewer's other correspondents. */
    private void murlst(Request req, JsonObject out) {
        String me = req.viewer.id;
        Set<String> ids = new LinkedHashSet<>();
        for (Store.Baby b : store.babiesOf(me, 0, 1, 2))
            for (Store.Membership m : store.memberships)
                if (!m.deleted && m.babyId.equals(b.id) && m.permission <= 2) ids.add(m.userId);
        for (Mail m : box.mails)
            if ((m.fromUserId.equals(me) || m.toUserId.equals(me)) && !m.deletedFor.contains(me)) ids.add(m.partnerOf(me));
        ids.remove(me);
        JsonArray users = new JsonArray();
        for (String id : ids) {
            Store.User u = store.users.get(id);
            if (u != null) users.add(store.userJson(u, req.now, server.sessionLifetime()));
        }
        out.add("users", users);
    }

    // ---- what the codes read ----

    private static int size(Request req) { return Math.max(1, Math.min(50, req.integer("request_size", 15))); }

    /** Live comments by others on the user's live posts or answering the user's comments, newest first. */
    private List<Store.Comment> contentFor(String userId) {
        List<Store.Comment> out = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) {
            Store.Post p = store.posts.get(c.postId);
            if (c.deleted || c.userId.equals(userId) || p == null || p.deleted) continue;
            Store.Comment replied = replied(c);
            if (p.authorId.equals(userId) || replied != null && replied.userId.equals(userId)) out.add(c);
        }
        out.sort((a, b) -> Integer.compare(b.id, a.id));
        return out;
    }

    private Store.Comment replied(Store.Comment c) {
        try {
            Store.Comment r = store.comments.get(Integer.parseInt(c.replyCommentId.trim()));
            return r == null || r.deleted ? null : r;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Ids of the user's babies (with those permissions) that have posts by others since the user last looked. */
    private List<String> news(String userId, int... perms) {
        List<String> ids = new ArrayList<>();
        for (Store.Baby b : store.babiesOf(userId, perms)) {
            Date seen = box.pathSeen.get(userId + "/" + b.id);
            for (Store.Post p : store.posts.values())
                if (p.babyId.equals(b.id) && !p.deleted && !p.authorId.equals(userId)
                        && (seen == null || p.publishDate.after(seen))) {
                    ids.add(b.id);
                    break;
                }
        }
        return ids;
    }

    /** Birthday reminders (type 1) for the babies the user belongs to, once a year each, when one comes near. */
    private static void birthdays(Store store, String userId, long now) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = new Date(now).toInstant().atZone(zone).toLocalDate();
        for (Store.Baby b : store.babiesOf(userId, 0, 1, 2)) {
            if (b.birth == null) continue;
            LocalDate born = b.birth.toInstant().atZone(zone).toLocalDate();
            LocalDate next = born.withYear(today.getYear());
            if (next.isBefore(today)) next = born.withYear(today.getYear() + 1);
            long days = ChronoUnit.DAYS.between(today, next);
            int age = next.getYear() - born.getYear();
            if (age < 1 || days > BIRTHDAY_NOTICE_DAYS
                    || !store.messages.birthdays.add(userId + "/" + b.id + "/" + next.getYear()))
                continue;
            addSystem(store, userId, 1, days == 0 ? "今天是" + b.nick + "的" + age + "岁生日，送上一份生日礼物吧！"
                    : b.nick + "还有" + days + "天就" + age + "岁了，别忘了送上生日礼物哦！", "", b.id, now);
        }
    }

    // ---- hooks for the other codes (called with the store locked) ----

    /** getlst: the user has seen the baby's timeline as it is now. */
    static void pathSeen(Store store, String userId, String babyId, Date now) {
        store.messages.pathSeen.put(userId + "/" + babyId, now);
    }

    /** itlinv: the owner invites the user to follow the baby (relmsg type 0 for the invitee). */
    static void invitation(Store store, String ownerId, String inviteeId, String babyId, long now) {
        addRelation(store, inviteeId, 0, ownerId, babyId, now);
    }

    /** folbby: the user applies to follow the baby (relmsg type 1 for its owner). */
    static void application(Store store, String applicantId, String babyId, long now) {
        Store.Baby b = store.babies.get(babyId);
        if (b != null) addRelation(store, b.ownerId, 1, applicantId, babyId, now);
    }

    /** haninv with baby_id: the invitee answers; accepted, each inviter hears of it (type 2). */
    static void invitationAnswered(Store store, String inviteeId, String babyId, boolean accept, long now) {
        Store.User invitee = store.users.get(inviteeId);
        Store.Baby b = store.babies.get(babyId);
        if (invitee == null || b == null) return;
        for (RelationMessage m : answer(store, 0, inviteeId, babyId, accept))
            if (accept) addSystem(store, m.userId, 2, invitee.nick + "接受了您的邀请，关注了" + b.nick, inviteeId, babyId, now);
    }

    /** acpapl: the owner answers the user's application; accepted, the applicant hears of it (type 3). */
    static void applicationAnswered(Store store, String ownerId, String applicantId, String babyId, boolean accept,
            long now) {
        Store.User owner = store.users.get(ownerId);
        Store.Baby b = store.babies.get(babyId);
        if (owner == null || b == null) return;
        if (!answer(store, 1, applicantId, babyId, accept).isEmpty() && accept)
            addSystem(store, applicantId, 3, owner.nick + "同意了您关注" + b.nick + "的申请", ownerId, babyId, now);
    }

    /** chgfrd: the member hears of the relation and permission the owner gave them (type 4). */
    static void relationChanged(Store store, String ownerId, String memberId, String babyId, long now) {
        Store.User owner = store.users.get(ownerId);
        Store.Baby b = store.babies.get(babyId);
        Store.Membership m = store.membership(memberId, babyId);
        if (owner == null || b == null || m == null) return;
        addSystem(store, memberId, 4, owner.nick + "把您与" + b.nick + "的关系改为“" + m.relation + "”，您现在是"
                + (m.permission == 1 ? "宝宝的家人，可以记录宝宝的成长" : "宝宝的亲友，可以浏览和评论"), ownerId, babyId, now);
    }

    /** Marks the pending messages of that type about (user, baby) answered; returns them. */
    private static List<RelationMessage> answer(Store store, int type, String userId, String babyId, boolean accept) {
        List<RelationMessage> out = new ArrayList<>();
        for (RelationMessage m : store.messages.relation)
            if (m.type == type && m.acceptFlag == 0 && m.babyId.equals(babyId)
                    && (type == 0 ? m.toUserId : m.userId).equals(userId)) {
                m.acceptFlag = accept ? 1 : 2;
                out.add(m);
            }
        return out;
    }

    private static void addRelation(Store store, String toUserId, int type, String userId, String babyId, long now) {
        for (RelationMessage m : store.messages.relation)
            if (m.acceptFlag == 0 && m.type == type && m.toUserId.equals(toUserId) && m.userId.equals(userId)
                    && m.babyId.equals(babyId))
                return;
        RelationMessage m = new RelationMessage();
        m.id = store.messages.nextId++;
        m.toUserId = toUserId;
        m.type = type;
        m.userId = userId;
        m.babyId = babyId;
        m.date = new Date(now);
        store.messages.relation.add(m);
    }

    private static SystemMessage addSystem(Store store, String toUserId, int type, String content, String userId,
            String babyId, long now) {
        SystemMessage m = new SystemMessage();
        m.id = store.messages.nextId++;
        m.toUserId = toUserId;
        m.type = type;
        m.content = content;
        m.userId = userId;
        m.babyId = babyId;
        m.date = new Date(now);
        store.messages.system.add(m);
        return m;
    }

    private static Mail addMail(Store store, String fromUserId, String toUserId, String content, long now) {
        Mail m = new Mail();
        m.id = store.messages.nextId++;
        m.fromUserId = fromUserId;
        m.toUserId = toUserId;
        m.content = content;
        m.date = new Date(now);
        store.messages.mails.add(m);
        return m;
    }

    // ---- seeding for tests ----

    /** A system message for the user (type 0 notice, 2, 3 or 4 with the other user and the baby); returns its id. */
    public static int addSystemMessage(StubServer server, String toUserId, int type, String content, String userId,
            String babyId) {
        Store store = server.store();
        synchronized (store) {
            return addSystem(store, toUserId, type, content, userId == null ? "" : userId,
                    babyId == null ? "" : babyId, System.currentTimeMillis()).id;
        }
    }

    /** A mail from one user to another, unread; returns its id. */
    public static int addMail(StubServer server, String fromUserId, String toUserId, String content) {
        Store store = server.store();
        synchronized (store) {
            return addMail(store, fromUserId, toUserId, content, System.currentTimeMillis()).id;
        }
    }
}
