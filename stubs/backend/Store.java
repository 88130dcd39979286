// Stand-in for the app's backend server: its in-memory data (users, sessions, babies, memberships, posts,
// comments, uploaded files, sent mails, suggestions, external invitations, the version record) and the JSON
// shapes of its replies.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
    /** Sync marks (getlst, frdlst) carry milliseconds, so nothing made in the same second is lost or sent twice. */
    private static final String SYNC_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static long lastStamp;

    public static class User {
        public String id;
        public String userName;
        public String passwordMd5;          // MD5 upper-case hex, as the app sends it
        public String nick;
        public String portrait = "";        // served URL or ""
        public Date created = new Date();
        public Date lastLogin;
        public final Map<String, String> mobileInfo = new LinkedHashMap<>();
        /** partner_code ("sina", "qq") to {partner_id, partner_token, partner_expire}. */
        public final Map<String, String[]> partners = new LinkedHashMap<>();
        public String sessionId = "";
        public long sessionSeen;            // millis of the session's last use
    }

    public static class Baby {
        public String id;
        public String nick;
        public String portrait = "";
        public Date birth;
        public int gender;                  // 0 boy, 1 girl
        public String ownerId;
        public int bgLocalId;
        public String bgImagePath = "";
        public Date updated = new Date();
        public boolean deleted;
    }

    /** A user's tie to a baby: permission 0 owner, 1 editor, 2 reader, 3 none (then only a pending flag). */
    public static class Membership {
        public String userId;
        public String babyId;
        public int permission = 3;
        public String relation = "";
        public int visitorFlag;             // 0 none, 1 invited, 2 applied
        public Date updated = new Date();
        public boolean deleted;             // tombstone
    }

    public static class Post {
        public int id;
        public String babyId;
        public String authorId;
        public int type;                    // 0 post, 1 milestone, 2 moment, 3 gift
        public int subType;
        public String content = "";
        public String topic = "";
        public Date publishDate = new Date();
        public Date timelineDate = new Date();
        public String imageR = "", imageS = "", imageM = "";
        public double hwRatio = 1.0;
        public Date updated = new Date();
        public boolean deleted;
    }

    public static class Comment {
        public int id;
        public int postId;
        public String babyId;
        public String userId;
        public String content = "";
        public String replyCommentId = "";
        public Date publishDate = new Date();
        public boolean deleted;
    }

    /** An invitation sent outside the app (extinv): by mail or SMS ("book") or to a Sina/QQ account. */
    public static class Invitation {
        public String fromUserId;
        public String partnerCode;          // "book", "sina", "qq"
        public String address;              // e-mail, mobile, Sina uid or QQ openid
        public String toName = "";
        public int acceptStatus;            // 0 pending, 1 accepted, 2 ignored
        public Date date = new Date();

        public Invitation(String fromUserId, String partnerCode, String address, String toName) {
            this.fromUserId = fromUserId;
            this.partnerCode = partnerCode;
            this.address = address;
            this.toName = toName;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Baby> babies = new LinkedHashMap<>();
    public final List<Membership> memberships = new ArrayList<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** Uploaded or published files by unique name, served by GET /files/&lt;name&gt;. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Mails the server would have sent: {to, subject, text}. */
    public final List<String[]> sentMails = new ArrayList<>();
    /** Suggestions: {user_id, text, date}. */
    public final List<String[]> suggestions = new ArrayList<>();
    /** External invitations, oldest first. */
    public final List<Invitation> invitations = new ArrayList<>();
    /** System and relation messages, mails (MessageCodes). */
    public final MessageCodes.Messages messages = new MessageCodes.Messages();

    public int versionCode;
    public String versionName = "";
    public String versionDescription = "";
    public String packageFile = "";         // unique file name of the package, or ""

    private int nextUser = 1001, nextBaby = 2001, nextPost = 1, nextComment = 1;

    public String newUserId() { return String.valueOf(nextUser++); }
    public String newBabyId() { return String.valueOf(nextBaby++); }
    public int newPostId() { return nextPost++; }
    public int newCommentId() { return nextComment++; }

    // ---- users ----

    public User userByName(String userName) {
        for (User u : users.values())
            if (u.userName.equalsIgnoreCase(userName)) return u;
        return null;
    }

    public User addUser(String userName, String nick, String plainPassword) {
        if (userName == null || userName.isEmpty() || userByName(userName) != null)
            throw new IllegalArgumentException("user name empty or taken: " + userName);
        User u = new User();
        u.id = newUserId();
        u.userName = userName;
        u.nick = nick;
        u.passwordMd5 = md5(plainPassword);
        users.put(u.id, u);
        return u;
    }

    public static boolean sessionLive(User u, long now, long lifetimeMillis) {
        return !u.sessionId.isEmpty() && now - u.sessionSeen < lifetimeMillis;
    }

    // ---- babies and memberships ----

    public Membership membership(String userId, String babyId) {
        for (Membership m : memberships)
            if (!m.deleted && m.userId.equals(userId) && m.babyId.equals(babyId)) return m;
        return null;
    }

    /** The user's membership of the baby; a new one (permission 3, nothing pending) when there is none. */
    public Membership membershipOrNew(String userId, String babyId) {
        Membership m = membership(userId, babyId);
        if (m == null) {
            m = new Membership();
            m.userId = userId;
            m.babyId = babyId;
            memberships.add(m);
        }
        return m;
    }

    public int permission(String userId, String babyId) {
        Membership m = membership(userId, babyId);
        return m == null ? 3 : m.permission;
    }

    public Baby liveBaby(String id) throws StubServer.Failed {
        Baby b = babies.get(id);
        if (b == null || b.deleted) throw new StubServer.Failed("没有这个宝宝");
        return b;
    }

    /** The live baby if the viewer owns it; else the refusal. */
    public Baby ownBaby(String viewerId, String babyId, String refusal) throws StubServer.Failed {
        Baby b = liveBaby(babyId);
        if (permission(viewerId, b.id) != 0) throw new StubServer.Failed(refusal);
        return b;
    }

    /** Live babies on which the user's permission is one of the given values. */
    public List<Baby> babiesOf(String userId, int... perms) {
        List<Baby> out = new ArrayList<>();
        for (Membership m : memberships) {
            if (m.deleted || !m.userId.equals(userId)) continue;
            Baby b = babies.get(m.babyId);
            if (b == null || b.deleted) continue;
            for (int p : perms) if (m.permission == p) { out.add(b); break; }
        }
        return out;
    }

    // ---- counts ----

    public int postCountByUser(String userId) {
        int n = 0;
        for (Post p : posts.values()) if (!p.deleted && p.authorId.equals(userId)) n++;
        return n;
    }

    public int commentCountByUser(String userId) {
        int n = 0;
        for (Comment c : comments.values()) if (!c.deleted && c.userId.equals(userId)) n++;
        return n;
    }

    public int postCountOfBaby(String babyId, int type) {
        int n = 0;
        for (Post p : posts.values()) if (!p.deleted && p.babyId.equals(babyId) && p.type == type) n++;
        return n;
    }

    // ---- files ----

    /** Stores bytes under a new unique name with the given extension (".png", ".jpg", ...); returns the name. */
    public String putFile(byte[] data, String ext) {
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        files.put(name, data);
        return name;
    }

    // ---- JSON shapes (ds/Friend, ds/Baby, ds/Relation) ----

    /** User shape; portraits are stored as full URLs already. */
    public JsonObject userJson(User u, long now, long lifetimeMillis) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("user_nick", u.nick);
        o.addProperty("user_portrait", u.portrait);
        o.addProperty("is_online", String.valueOf(sessionLive(u, now, lifetimeMillis)));
        o.addProperty("last_login_date", date(u.lastLogin != null ? u.lastLogin : u.created));
        o.addProperty("post_count", postCountByUser(u.id));
        o.addProperty("comment_count", commentCountByUser(u.id));
        o.addProperty("own_baby_count", babiesOf(u.id, 0, 1).size());
        o.addProperty("follow_baby_count", babiesOf(u.id, 2).size());
        return o;
    }

    /** Baby shape from the viewer's side (my_permission, my_relation, visitor_flag are the viewer's). */
    public JsonObject babyJson(Baby b, String viewerId) {
        Membership m = membership(viewerId, b.id);
        JsonObject o = new JsonObject();
        o.addProperty("baby_id", b.id);
        o.addProperty("baby_nick", b.nick);
        o.addProperty("baby_portrait", b.portrait);
        o.addProperty("baby_birth", date(b.birth));
        o.addProperty("baby_gender", b.gender);
        o.addProperty("owner_id", b.ownerId);
        o.addProperty("my_permission", m == null ? 3 : m.permission);
        o.addProperty("bg_local_id", b.bgLocalId);
        o.addProperty("bg_image_path", b.bgImagePath);
        o.addProperty("my_relation", m == null ? "" : m.relation);
        o.addProperty("post_count", postCountOfBaby(b.id, 0));
        o.addProperty("milestone_count", postCountOfBaby(b.id, 1));
        o.addProperty("moment_count", postCountOfBaby(b.id, 2));
        o.addProperty("gift_count", postCountOfBaby(b.id, 3));
        o.addProperty("visitor_flag", m == null ? 0 : m.visitorFlag);
        return o;
    }

    public JsonArray babiesJson(List<Baby> list, String viewerId) {
        JsonArray a = new JsonArray();
        for (Baby b : list) a.add(babyJson(b, viewerId));
        return a;
    }

    public static JsonObject relationJson(Membership m) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", m.userId);
        o.addProperty("baby_id", m.babyId);
        o.addProperty("user_permission", m.permission);
        o.addProperty("user_relation", m.relation);
        o.addProperty("visitor_flag", m.visitorFlag);
        return o;
    }

    // ---- helpers ----

    /** Upper-case hex MD5 of the UTF-8 bytes, as UserConfig.MD5_Encryption makes it. */
    public static String md5(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String date(Date d) {
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Strictly increasing times, so every change falls clearly before or after a sync mark. */
    public static synchronized Date stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return new Date(lastStamp);
    }

    public static String syncMark(Date d) {
        return new SimpleDateFormat(SYNC_FORMAT).format(d);
    }

    /** A sync mark; one without milliseconds counts as the end of its second. */
    public static Date parseSync(String text) {
        try {
            return new SimpleDateFormat(SYNC_FORMAT).parse(text.trim());
        } catch (ParseException e) {
            Date d = BabyCodes.parseDate(text);
            return d == null ? null : new Date(d.getTime() + 999);
        }
    }
}
