// Stand-in for Tencent QQ's sign-in and open platform (graph host), what the app and com.tencent.tauth use:
// oauth2.0/authorize (a token for an account name, the account made on first sign-in), oauth2.0/me (openid),
// user/get_user_info, relation/get_idollist, relation/add_idol, t/add_t, t/add_pic_t; answered with ret 0
// or an error ret and msg from its own state.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class QQPlatform extends PartnerPlatform {

    QQPlatform(StubServer server) {
        super(server, "/qq");
    }

    @Override
    String newAccountId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    @Override
    Reply answer(Call call, long now) {
        switch (call.path) {
            case "/oauth2.0/authorize": return authorize(call, now);
            case "/oauth2.0/me": return me(call, now);
            default: break;
        }
        if (call.path.startsWith("/head/")) {
            // head URLs of the idol list; the app asks for them with a size appended ("/40")
            String id = call.path.substring("/head/".length()).split("/")[0];
            byte[] png = avatarOf(id);
            return png == null ? null : new Reply(200, "image/png", png);
        }
        JsonObject o = new JsonObject();
        Account a;
        try {
            a = holder(call.get("access_token"), now);
        } catch (Expired e) {
            return error(100014, "access token expired");
        }
        if (a == null || !a.id.equals(call.get("openid"))) return error(100016, "access token check failed");
        switch (call.path) {
            case "/user/get_user_info":
                o.addProperty("nickname", a.nick);
                o.addProperty("figureurl_2", a.avatar);
                break;
            case "/relation/get_idollist": {
                int start = call.integer("startindex", 0);
                int count = Math.max(1, Math.min(30, call.integer("reqnum", 30)));
                int[] total = new int[1];
                JsonArray info = new JsonArray();
                for (Account f : follows(a, start, count, total)) {
                    JsonObject i = new JsonObject();
                    i.addProperty("name", f.name);
                    i.addProperty("nick", f.nick);
                    i.addProperty("openid", f.id);
                    i.addProperty("head", url() + "/head/" + f.id);
                    info.add(i);
                }
                JsonObject data = new JsonObject();
                data.addProperty("hasnext", start + count < total[0] ? 0 : 1);  // 0: more pages follow
                data.addProperty("timestamp", now / 1000);
                data.add("info", info);
                o.add("data", data);
                break;
            }
            case "/relation/add_idol": {
                Account target = accountByName(call.get("name"));
                if (target == null) return error(1, "用户不存在");
                if (target != a && !a.follows.contains(target.id)) a.follows.add(target.id);
                break;
            }
            case "/t/add_t":
            case "/t/add_pic_t": {
                String content = call.get("content").trim();
                boolean pic = call.path.endsWith("pic_t");
                if (content.isEmpty()) return error(1, "微博内容不能为空");
                if (pic && (call.file == null || call.file.length == 0)) return error(1, "缺少图片");
                Post p = addPost(a, content, pic ? call.file : null, call);
                JsonObject data = new JsonObject();
                data.addProperty("id", String.valueOf(p.id));
                data.addProperty("time", p.date.getTime() / 1000);
                o.add("data", data);
                break;
            }
            default:
                return null;
        }
        o.addProperty("ret", 0);
        o.addProperty("msg", "ok");
        return Reply.json(200, o);
    }

    /** Signing in: a token for the account named; the stand-in's TAuthView posts the name here. */
    private Reply authorize(Call call, long now) {
        // In this stub a bare account name in the request is enough to sign in: the reply is a
        // JSON body with access_token and expires_in, with no password or sign-in page. QQ's real
        // oauth2.0/authorize instead has the user sign in on its own page and hands the token back
        // by redirecting to the app's redirect_uri.
        String name = call.get("account").trim();
        JsonObject o = new JsonObject();
        if (name.isEmpty()) {
            o.addProperty("error", 100000);
            o.addProperty("error_description", "account missing");
            return Reply.json(200, o);
        }
        String[] token = grant(account(name), now);
        o.addProperty("access_token", token[0]);
        o.addProperty("expires_in", token[1]);
        return Reply.json(200, o);
    }

    /** The openid of a token, in the platform's callback( {...} ); form. */
    private Reply me(Call call, long now) {
        JsonObject o = new JsonObject();
        Account a;
        try {
            a = holder(call.get("access_token"), now);
        } catch (Expired e) {
            a = null;
        }
        if (a == null) {
            o.addProperty("error", 100016);
            o.addProperty("error_description", "access token check failed");
        } else {
            o.addProperty("client_id", call.get("client_id"));
            o.addProperty("openid", a.id);
        }
        return new Reply(200, "text/plain; charset=utf-8",
                ("callback( " + GSON.toJson(o) + " );\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int ret, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("msg", msg);
        return Reply.json(200, o);
    }
}
