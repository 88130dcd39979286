// Stand-in for the app's backend server: the timeline codes (getlst, crtpst, delitm, getcmt, crtcmt), the
// pictures a post carries (raw, medium and small copies under unique names), and the seeding helpers a test
// uses to give a baby posts and comments.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class PostCodes {
    private static final int MAX_TEXT = 140;
    private static final int MEDIUM_WIDTH = 480, SMALL_WIDTH = 120;
    private static final Set<Integer> MILESTONES = Set.of(0, 100, 101, 102, 103, 104, 105, 106,
            200, 201, 202, 203, 204, 205, 300, 301, 302, 303, 304, 305);
    /** Closing marks of the moment templates 0..6 (ds/Moment); moment 7 has no template. */
    private static final String[] MOMENT_POSTFIX = {"”", "》", "”", "》", "”", "”", "”"};
    /** The app's order: timeline date, newest first, then the larger id first. */
    private static final Comparator<Store.Post> ORDER = (a, b) -> {
        int r = b.timelineDate.compareTo(a.timelineDate);
        return r != 0 ? r : Integer.compare(b.id, a.id);
    };

    private final StubServer server;
    private final Store store;

    PostCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.on("getlst", this::getlst);
        server.on("crtpst", this::crtpst);
        server.on("delitm", this::delitm);
        server.on("getcmt", this::getcmt);
        server.on("crtcmt", this::crtcmt);
    }

    /**
     * A baby's timeline for a member (permission 0..2). Downward: the page after old_seq_id (or the first).
     * Upside: posts made since last_sync_date (flag 0), and for the posts the app holds (new_seq_id..old_seq_id)
     * the ones deleted (flag 2) or whose comments changed (flag 1) since then; the first page with is_continue
     * "false" instead when the app holds nothing, a mark is unknown, more than a page is new, or a new post is
     * dated back below old_seq_id while older pages are still unread (the app sorts what it appends, so its
     * next page would start below them).
     */
    private void getlst(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby baby = store.liveBaby(req.get("query_baby_id"));
        if (store.permission(req.viewer.id, baby.id) > 2) throw new StubServer.Failed("没有权限查看宝宝的成长记录");
        Date now = Store.stamp();
        MessageCodes.pathSeen(store, req.viewer.id, baby.id, now);
        int size = Math.max(1, Math.min(50, req.integer("request_size", 15)));
        List<Store.Post> all = new ArrayList<>();
        for (Store.Post p : store.posts.values()) if (p.babyId.equals(baby.id)) all.add(p);
        all.sort(ORDER);
        Store.Post newest = post(req.get("new_seq_id"), baby.id), oldest = post(req.get("old_seq_id"), baby.id);
        JsonArray posts = new JsonArray();
        if (!req.flag("is_upside")) {
            if (oldest != null || req.get("old_seq_id").isEmpty())
                for (Store.Post p : all)
                    if (!p.deleted && (oldest == null || ORDER.compare(p, oldest) > 0) && posts.size() < size)
                        posts.add(postJson(p, 0));
        } else {
            Date since = Store.parseSync(req.get("last_sync_date"));
            List<Store.Post> fresh = new ArrayList<>();
            boolean gap = false;
            if (since != null && newest != null && oldest != null) {
                boolean unpaged = false;
                for (Store.Post p : all)
                    if (!p.deleted && !p.publishDate.after(since) && ORDER.compare(p, oldest) > 0) unpaged = true;
                for (Store.Post p : all)
                    if (!p.deleted && p.publishDate.after(since)) {
                        fresh.add(p);
                        gap |= unpaged && ORDER.compare(p, oldest) > 0;
                    }
            }
            boolean cont = since != null && newest != null && oldest != null && !gap && fresh.size() <= size;
            out.addProperty("is_continue", String.valueOf(cont));
            if (!cont) {
                for (Store.Post p : all) if (!p.deleted && posts.size() < size) posts.add(postJson(p, 0));
            } else {
                for (Store.Post p : fresh) posts.add(postJson(p, 0));
                for (Store.Post p : all) {
                    boolean held = !p.publishDate.after(since)
                            && ORDER.compare(p, newest) >= 0 && ORDER.compare(p, oldest) <= 0;
                    if (held && p.updated.after(since)) posts.add(postJson(p, p.deleted ? 2 : 1));
                }
            }
        }
        out.add("posts", posts);
        out.addProperty("last_sync_date", Store.syncMark(now));
    }

    /**
     * A post (0), milestone (1) or moment (2) by an owner or editor, or a gift (3) by any member; text up to
     * 140, a picture for types 0..2, a timeline date that is not in the future.
     */
    private void crtpst(Request req, JsonObject out) throws StubServer.Failed {
        Store.Baby baby = store.liveBaby(req.get("baby_id"));
        int type = req.integer("type", -1), sub = req.integer("sub_type", -1);
        int permission = store.permission(req.viewer.id, baby.id);
        if (type == 3 ? permission > 2 : permission > 1)
            throw new StubServer.Failed(type == 3 ? "关注宝宝后才能赠送礼物" : "只有宝宝的管理员和家人才能发帖");
        boolean known = type == 0 ? sub == 0 : type == 1 ? MILESTONES.contains(sub)
                : type == 2 ? sub >= 0 && sub <= 7 : type == 3 && sub >= 0 && sub < 36;
        if (!known) throw new StubServer.Failed("帖子类型错误");
        String content = req.get("content").trim(), topic = req.get("topic").trim();
        if (content.length() > MAX_TEXT || topic.length() > MAX_TEXT)
            throw new StubServer.Failed("超过了140个最长字符限制");
        boolean picture = req.hasFile();
        if (picture && type == 3) throw new StubServer.Failed("礼物不能附带图片");
        if (type < 2 && content.isEmpty() && !picture) throw new StubServer.Failed("什么都没填哦");
        if (type == 2 && sub < 7 && topic.isEmpty()) throw new StubServer.Failed("没有填写哦");
        if (type == 2 && sub == 7 && !picture) throw new StubServer.Failed("没有添加图片哦");
        Date timeline = null;
        if (!req.get("timeline_date").isEmpty()) {
            timeline = BabyCodes.parseDate(req.get("timeline_date"));
            if (timeline == null) throw new StubServer.Failed("日期错误");
            if (timeline.getTime() > req.now) throw new StubServer.Failed("不能选择未来时间哦!");
        }
        BufferedImage image = null;
        if (picture) {
            image = decode(req.file);
            if (image == null) throw new StubServer.Failed("图片格式错误");
        }
        // The app shows a moment as prefix + content + postfix, so the template value goes first.
        if (type == 2 && sub < 7) content = content.isEmpty() ? topic : topic + MOMENT_POSTFIX[sub] + "。" + content;
        Store.Post p = addPost(store, baby.id, req.viewer.id, type, sub, content, timeline);
        p.topic = topic;
        if (picture) pictures(p, server.storeUpload(req), image);
    }

    /** A post or a comment, by its author or the baby's owner; a deleted post stays as a tombstone. */
    private void delitm(Request req, JsonObject out) throws StubServer.Failed {
        int id = req.integer("item_id", -1);
        if (req.flag("is_post")) {
            Store.Post p = store.posts.get(id);
            if (p == null || p.deleted) throw new StubServer.Failed("帖子已删除");
            if (!p.authorId.equals(req.viewer.id) && store.permission(req.viewer.id, p.babyId) != 0)
                throw new StubServer.Failed("只能删除自己的帖子");
            p.deleted = true;
            p.updated = Store.stamp();
        } else {
            Store.Comment c = store.comments.get(id);
            if (c == null || c.deleted) throw new StubServer.Failed("评论已删除");
            Store.Post p = store.posts.get(c.postId);
            if (!c.userId.equals(req.viewer.id) && store.permission(req.viewer.id, p.babyId) != 0)
                throw new StubServer.Failed("只能删除自己的评论");
            c.deleted = true;
            p.updated = Store.stamp();
        }
    }

    /** The post's comments for a member, newest first, older than old_seq_id, at most request_size. */
    private void getcmt(Request req, JsonObject out) throws StubServer.Failed {
        Store.Post p = livePost(req.get("post_id"));
        if (store.permission(req.viewer.id, p.babyId) > 2) throw new StubServer.Failed("没有权限查看评论");
        int size = Math.max(1, Math.min(50, req.integer("request_size", 15)));
        int before = req.integer("old_seq_id", Integer.MAX_VALUE);
        JsonArray comments = new JsonArray();
        for (Store.Comment c : comments(p))
            if (c.id < before && comments.size() < size) comments.add(commentJson(c));
        out.add("comments", comments);
    }

    /** A comment (or a reply to one of the post's comments) by a member, 1..140 characters. */
    private void crtcmt(Request req, JsonObject out) throws StubServer.Failed {
        Store.Post p = livePost(req.get("post_id"));
        if (store.permission(req.viewer.id, p.babyId) > 2) throw new StubServer.Failed("关注宝宝后才能评论");
        String content = req.get("content").trim();
        if (content.isEmpty()) throw new StubServer.Failed("输入不能为空");
        if (content.length() > MAX_TEXT) throw new StubServer.Failed("超过了140个最长字符限制");
        String reply = req.get("reply_comment_id").trim();
        if (!reply.isEmpty()) {
            Store.Comment replied = store.comments.get(req.integer("reply_comment_id", -1));
            if (replied == null || replied.deleted || replied.postId != p.id)
                throw new StubServer.Failed("评论已删除");
        }
        Store.Comment c = addComment(store, p, req.viewer.id, content);
        c.replyCommentId = reply;
        out.addProperty("comment_id", String.valueOf(c.id));
    }

    // ---- shapes ----

    JsonObject postJson(Store.Post p, int flag) {
        JsonObject o = new JsonObject();
        o.addProperty("post_id", String.valueOf(p.id));
        author(o, p.authorId, p.babyId);
        o.addProperty("type", p.type);
        o.addProperty("sub_type", p.subType);
        o.addProperty("content", p.content);
        o.addProperty("publish_date", Store.date(p.publishDate));
        o.addProperty("timeline_date", Store.date(p.timelineDate));
        o.addProperty("image_path_r", p.imageR);
        o.addProperty("image_path_s", p.imageS);
        o.addProperty("image_path_m", p.imageM);
        o.addProperty("hw_ratio", p.hwRatio);
        List<Store.Comment> comments = comments(p);
        o.addProperty("comment_count", comments.size());
        // the home shows the two newest, then "查看全部N条评论", then the oldest
        JsonArray inline = new JsonArray();
        for (Store.Comment c : comments.subList(0, Math.min(2, comments.size()))) inline.add(commentJson(c));
        if (comments.size() > 2) inline.add(commentJson(comments.get(comments.size() - 1)));
        o.add("comments", inline);
        o.addProperty("update_flag", flag);
        return o;
    }

    JsonObject commentJson(Store.Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", String.valueOf(c.id));
        o.addProperty("post_id", String.valueOf(c.postId));
        o.addProperty("baby_id", c.babyId);
        author(o, c.userId, c.babyId);
        o.addProperty("content", c.content);
        o.addProperty("publish_date", Store.date(c.publishDate));
        return o;
    }

    /** user_id, user_nick, user_portrait and the user's relation to the baby, as they are now. */
    private void author(JsonObject o, String userId, String babyId) {
        Store.User u = store.users.get(userId);
        Store.Membership m = store.membership(userId, babyId);
        o.addProperty("user_id", userId);
        o.addProperty("user_nick", u == null ? "" : u.nick);
        o.addProperty("user_portrait", u == null ? "" : u.portrait);
        o.addProperty("user_relation", m == null ? "" : m.relation);
    }

    /** Live comments of the post, newest first. */
    private List<Store.Comment> comments(Store.Post p) {
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : store.comments.values()) if (c.postId == p.id && !c.deleted) list.add(c);
        list.sort((a, b) -> Integer.compare(b.id, a.id));
        return list;
    }

    // ---- lookups ----

    private Store.Post livePost(String id) throws StubServer.Failed {
        Store.Post p = null;
        try {
            p = store.posts.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            // no such post
        }
        if (p == null || p.deleted) throw new StubServer.Failed("帖子已删除");
        return p;
    }

    /** The baby's post with that id, deleted or not; null when there is none. */
    private Store.Post post(String id, String babyId) {
        try {
            Store.Post p = store.posts.get(Integer.parseInt(id.trim()));
            return p != null && p.babyId.equals(babyId) ? p : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- pictures ----

    private static BufferedImage decode(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Raw as uploaded; medium and small copies as JPEG under new unique names; hw_ratio of the medium. */
    private void pictures(Store.Post p, String rawUrl, BufferedImage image) {
        BufferedImage medium = scaled(image, MEDIUM_WIDTH);
        p.imageR = rawUrl;
        p.imageM = server.fileUrl(store.putFile(jpeg(medium), ".jpg"));
        p.imageS = server.fileUrl(store.putFile(jpeg(scaled(image, SMALL_WIDTH)), ".jpg"));
        p.hwRatio = Math.round(1000.0 * medium.getHeight() / medium.getWidth()) / 1000.0;
    }

    private static BufferedImage scaled(BufferedImage src, int maxWidth) {
        int w = Math.min(maxWidth, src.getWidth());
        int h = Math.max(1, (int) Math.round((double) src.getHeight() * w / src.getWidth()));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- seeding for tests (and the codes above) ----

    /** A plain post (type 0) by a member, on the given timeline date (null = now); returns its id. */
    public static int addPost(StubServer server, String babyId, String authorId, String content, Date timeline) {
        Store store = server.store();
        synchronized (store) {
            return addPost(store, babyId, authorId, 0, 0, content, timeline).id;
        }
    }

    /** Like addPost, with a picture made into raw, medium and small copies. */
    public static int addPicturePost(StubServer server, String babyId, String authorId, String content,
            byte[] jpeg) {
        Store store = server.store();
        synchronized (store) {
            Store.Post p = addPost(store, babyId, authorId, 0, 0, content, null);
            new PostCodes(server).pictures(p, server.fileUrl(store.putFile(jpeg, ".jpg")), decode(jpeg));
            return p.id;
        }
    }

    /** A comment on the post by the user; returns its id. */
    public static int addComment(StubServer server, int postId, String userId, String content) {
        Store store = server.store();
        synchronized (store) {
            return addComment(store, store.posts.get(postId), userId, content).id;
        }
    }

    /** Deletes the post as delitm does (a tombstone that getlst reports with update_flag 2). */
    public static void deletePost(StubServer server, int postId) {
        Store store = server.store();
        synchronized (store) {
            Store.Post p = store.posts.get(postId);
            p.deleted = true;
            p.updated = Store.stamp();
        }
    }

    private static Store.Post addPost(Store store, String babyId, String authorId, int type, int sub,
            String content, Date timeline) {
        Date now = Store.stamp();
        Store.Post p = new Store.Post();
        p.id = store.newPostId();
        p.babyId = babyId;
        p.authorId = authorId;
        p.type = type;
        p.subType = sub;
        p.content = content;
        p.publishDate = now;
        p.timelineDate = timeline == null ? now : timeline;
        p.updated = now;
        store.posts.put(p.id, p);
        return p;
    }

    private static Store.Comment addComment(Store store, Store.Post p, String userId, String content) {
        Date now = Store.stamp();
        Store.Comment c = new Store.Comment();
        c.id = store.newCommentId();
        c.postId = p.id;
        c.babyId = p.babyId;
        c.userId = userId;
        c.content = content;
        c.publishDate = now;
        store.comments.put(c.id, c);
        p.updated = now;
        return c;
    }
}
