// Stand-in for the app's backend server: the baby codes (crtbby, edtbby, edtbkg, bbylst), and the seeding
// helpers a test uses to give users babies and memberships without going through the screens.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class BabyCodes {
    /** The app's nick rule (TextHelper.inputNickNameValidate). */
    private static final Pattern NICK = Pattern.compile("^[a-zA-Z0-9\u4e00-\u9fa5\uf900-\ufa2d_\\-]{2,15}$");
    private static final String NICK_NOTE = "昵称为2-15个字，只能包含数字、字母、汉字、_与减号";

    private final StubServer server;
    private final Store store;

    BabyCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.on("crtbby", this::crtbby);
        server.on("edtbby", this::edtbby);
        server.on("edtbkg", this::edtbkg);
        server.on("bbylst", this::bbylst);
    }

    /** A new baby owned by the viewer (permission 0, the given relation); the portrait is optional. */
    private void crtbby(Request req, JsonObject out) throws StubServer.Failed {
        String nick = req.get("nick").trim();
        if (!NICK.matcher(nick).matches()) throw new StubServer.Failed(NICK_NOTE);
        Date birth = parseDate(req.get("birth"));
        if (birth == null) throw new StubServer.Failed("请输入宝宝的生日");
        if (req.hasFile() && req.file.length == 0) throw new StubServer.Failed("头像上传失败");
        String portrait = req.hasFile() ? server.storeUpload(req) : "";
        Store.Baby b = addBaby(store, req.viewer.id, nick, req.integer("gender", 0), birth,
                req.get("relation"), req.now);
        b.portrait = portrait;
        out.addProperty("baby_id", b.id);
        out.addProperty("baby_portrait", b.portrait);
        out.addProperty("bg_local_id", b.bgLocalId);
    }

    /** Owner only: nick, gender, birth, the owner's relation when sent, and a new portrait when one came. */
    private void edtbby(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.ownBaby(req.viewer.id, req.get("baby_id"), "只有管理员可以编辑宝宝资料");
        String nick = req.get("baby_nick").trim();
        if (!NICK.matcher(nick).matches()) throw new StubServer.Failed(NICK_NOTE);
        Date birth = parseDate(req.get("baby_birth"));
        if (birth == null) throw new StubServer.Failed("请输入宝宝的生日");
        if (req.hasFile() && req.file.length == 0) throw new StubServer.Failed("头像上传失败");
        b.nick = nick;
        b.gender = req.integer("baby_gender", 0) == 0 ? 0 : 1;
        b.birth = birth;
        if (req.hasFile()) b.portrait = server.storeUpload(req);
        b.updated = new Date(req.now);
        String relation = req.get("my_relation").trim();
        if (!relation.isEmpty()) {
            Store.Membership m = store.membership(req.viewer.id, b.id);
            m.relation = relation;
            m.updated = new Date(req.now);
        }
        out.addProperty("baby_portrait", b.portrait);
    }

    /** Owner only: the uploaded picture becomes the baby's background under a new URL. */
    private void edtbkg(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby b = store.ownBaby(req.viewer.id, req.get("baby_id"), "只有管理员可以更换背景图片");
        if (!req.hasFile() || req.file.length == 0) throw new StubServer.Failed("背景图片上传失败");
        b.bgImagePath = server.storeUpload(req);
        b.updated = new Date(req.now);
        out.addProperty("bg_image_path", b.bgImagePath);
    }

    /**
     * Babies on which query_user_id's permission is in query_type ("0,1" or "2"), from the viewer's side.
     * With a last_sync_date only what changed since, and is_delete for babies that left the set.
     */
    void bbylst(Request req, JsonObject out) throws StubServer.Failed {
        String userId = req.get("query_user_id");
        if (!store.users.containsKey(userId)) throw new StubServer.Failed("没有这个用户");
        Set<Integer> types = new HashSet<>();
        for (String t : req.get("query_type").split(",")) {
            try {
                types.add(Integer.parseInt(t.trim()));
            } catch (NumberFormatException e) {
                throw new StubServer.Failed("数据错误");
            }
        }
        Date since = parseDate(req.get("last_sync_date"));
        Map<String, Date> changed = new LinkedHashMap<>();
        for (Store.Membership m : store.memberships)
            if (m.userId.equals(userId)) changed.merge(m.babyId, m.updated, (a, b) -> a.after(b) ? a : b);
        JsonArray babies = new JsonArray();
        for (Map.Entry<String, Date> e : changed.entrySet()) {
            Store.Baby b = store.babies.get(e.getKey());
            if (b == null) continue;
            boolean in = !b.deleted && store.membership(userId, b.id) != null
                    && types.contains(store.permission(userId, b.id));
            boolean recent = since != null && (!e.getValue().before(since) || !b.updated.before(since));
            if (since == null ? !in : !recent) continue;
            JsonObject o = store.babyJson(b, req.viewer.id);
            o.addProperty("is_delete", String.valueOf(!in));
            babies.add(o);
        }
        out.add("babies", babies);
    }

    /** "yyyy-MM-dd HH:mm:ss" (or a bare date); null when it is neither. */
    static Date parseDate(String text) {
        text = text == null ? "" : text.trim();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat sdf = new SimpleDateFormat(f);
            sdf.setLenient(false);
            try {
                if (text.length() == f.length()) return sdf.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    // ---- seeding for tests ----

    /** A baby owned by the user, as crtbby makes it (no portrait). */
    public static Store.Baby addBaby(StubServer server, String ownerId, String nick, String relation) {
        Store store = server.store();
        synchronized (store) {
            return addBaby(store, ownerId, nick, 0, new Date(System.currentTimeMillis() - 400L * 86400000L),
                    relation, System.currentTimeMillis());
        }
    }

    /** Gives the user permission 1 (editor), 2 (reader) or 0 on the baby with the relation. */
    public static void addMember(StubServer server, String babyId, String userId, int permission, String relation) {
        Store store = server.store();
        synchronized (store) {
            Store.Membership m = store.membershipOrNew(userId, babyId);
            m.permission = permission;
            m.relation = relation;
            m.visitorFlag = 0;
            m.updated = new Date();
        }
    }

    private static Store.Baby addBaby(Store store, String ownerId, String nick, int gender, Date birth,
            String relation, long now) {
        Store.Baby b = new Store.Baby();
        b.id = store.newBabyId();
        b.nick = nick;
        b.gender = gender == 0 ? 0 : 1;
        b.birth = birth;
        b.ownerId = ownerId;
        b.bgLocalId = Integer.parseInt(b.id) % 4;
        b.updated = new Date(now);
        store.babies.put(b.id, b);
        Store.Membership m = new Store.Membership();
        m.userId = ownerId;
        m.babyId = b.id;
        m.permission = 0;
        m.relation = relation == null || relation.trim().isEmpty() ? "亲友" : relation.trim();
        m.updated = new Date(now);
        store.memberships.add(m);
        return b;
    }
}
