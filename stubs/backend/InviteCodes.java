// Stand-in for the app's backend server: extinv, the invitations a user sends outside the app (a mail or SMS to
// an address-book contact, an @-post to a Sina Weibo or QQ friend). PartnerCodes matches them to the people
// who register (parreg's has_invitation, getinv, haninv).
package backend;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.regex.Pattern;

class InviteCodes {
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    static final Pattern MOBILE = Pattern.compile("^1[358]\\d{9}$");

    private final StubServer server;
    private final Store store;

    InviteCodes(StubServer server) {
        this.server = server;
        this.store = server.store();
    }

    void register() {
        server.on("extinv", this::extinv);
    }

    /**
     * Records an invitation from the viewer, one per channel and address (sending again renews its name and
     * date); an e-mail address gets the invitation mail, which the server sends (SMS and posts are sent by
     * the phone).
     */
    private void extinv(Request req, JsonObject out) throws StubServer.Failed {
        String code = req.get("partner_code").trim();
        String address = req.get("address").trim();
        String name = req.get("to_name").trim();
        Store.User me = req.viewer;
        boolean book = "book".equals(code);
        if (!book && !"sina".equals(code) && !"qq".equals(code)) throw new StubServer.Failed("不支持的邀请方式");
        if (address.isEmpty()) throw new StubServer.Failed("邀请地址不能为空");
        boolean mail = book && EMAIL.matcher(address).matches();
        if (book && !mail && !MOBILE.matcher(address).matches())
            throw new StubServer.Failed("输入了不正确的邮件地址或手机号");
        String[] bound = me.partners.get(code);
        if (book ? address.equalsIgnoreCase(me.userName) : bound != null && bound[0].equals(address))
            throw new StubServer.Failed("不能邀请自己");

        Store.Invitation inv = null;
        for (Store.Invitation i : store.invitations)
            if (i.fromUserId.equals(me.id) && i.partnerCode.equals(code)
                    && (book ? i.address.equalsIgnoreCase(address) : i.address.equals(address)))
                inv = i;
        if (inv == null) {
            inv = new Store.Invitation(me.id, code, address, name);
            store.invitations.add(inv);
        } else {
            inv.toName = name;
        }
        inv.date = new Date(req.now);
        if (mail)
            store.sentMails.add(new String[] {address, me.nick + "邀请您关注宝宝",
                    (name.isEmpty() ? "" : name + "，") + "您好！" + me.nick
                            + "邀请您在“开心果”一起分享宝宝成长的喜悦。下载手机应用并用本邮件地址注册，即可接受邀请。"});
    }
}
