// Stand-in for Sina Weibo's sign-in and API host, what com.weibo.net.Weibo uses: oauth2/access_token (uid,
// token and expiry for an account name, the account made on first sign-in), 2/users/show.json,
// 2/friendships/friends.json (by cursor and count), 2/statuses/update.json and 2/statuses/upload.json; errors
// come with status 400 and error_code, error.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SinaPlatform extends PartnerPlatform {

    private long nextUid = 1800000001L;

    SinaPlatform(StubServer server) {
        super(server, "/sina");
    }

    @Override
    String newAccountId() {
        return String.valueOf(nextUid++);
    }

    @Override
    Reply answer(Call call, long now) {
        JsonObject o = new JsonObject();
        if ("/oauth2/access_token".equals(call.path)) {
            // This method reads only the username before granting a token, so nothing here checks
            // a password, unlike the real Sina token endpoint, which refuses a wrong one.
            String name = call.get("username").trim();
            if (name.isEmpty()) return error(21323, "invalid_request");
            Account a = account(name);
            String[] token = grant(a, now);
            o.addProperty("access_token", token[0]);
            o.addProperty("expires_in", Long.parseLong(token[1]));
            o.addProperty("uid", a.id);
            return Reply.json(200, o);
        }
        Account a;
        try {
            a = holder(call.get("access_token"), now);
        } catch (Expired e) {
            return error(21327, "expired_token");
        }
        if (a == null) return error(21332, "invalid_access_token");
        switch (call.path) {
            case "/2/users/show.json": {
                Account u = accountById(call.get("uid"));
                if (u == null) return error(20003, "User does not exists!");
                return Reply.json(200, userJson(u));
            }
            case "/2/friendships/friends.json": {
                Account u = accountById(call.get("uid"));
                if (u == null) return error(20003, "User does not exists!");
                int cursor = call.integer("cursor", 0);
                int count = Math.max(1, Math.min(200, call.integer("count", 50)));
                int[] total = new int[1];
                JsonArray users = new JsonArray();
                for (Account f : follows(u, cursor, count, total)) users.add(userJson(f));
                o.add("users", users);
                o.addProperty("next_cursor", cursor + count < total[0] ? cursor + count : 0);
                o.addProperty("previous_cursor", Math.max(0, cursor - count));
                o.addProperty("total_number", total[0]);
                return Reply.json(200, o);
            }
            case "/2/statuses/update.json":
            case "/2/statuses/upload.json": {
                String status = call.get("status").trim();
                boolean pic = call.path.endsWith("upload.json");
                if (status.isEmpty()) return error(20008, "content is null!");
                if (status.codePointCount(0, status.length()) > 140) return error(20012, "Text too long, please input text less than 140 characters!");
                if (pic && (call.file == null || call.file.length == 0)) return error(10016, "miss required parameter (pic)");
                Post p = addPost(a, status, pic ? call.file : null, call);
                o.addProperty("id", p.id);
                o.addProperty("idstr", String.valueOf(p.id));
                o.addProperty("text", p.text);
                o.addProperty("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(p.date));
                o.add("user", userJson(a));
                return Reply.json(200, o);
            }
            default:
                return null;
        }
    }

    private static JsonObject userJson(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("idstr", a.id);
        u.addProperty("screen_name", a.nick);
        u.addProperty("name", a.name);
        u.addProperty("remark", "");
        u.addProperty("profile_image_url", a.avatar);
        return u;
    }

    private static Reply error(int code, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error", error);
        return Reply.json(400, o);
    }
}
