package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.ContentMessage;
import com.norroro.kxg.ds.Mail;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.RelationMessage;
import com.norroro.kxg.ds.SyncState;
import com.norroro.kxg.ds.SystemMessage;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.gson.JsonParser;

import backend.BabyCodes;
import backend.MessageCodes;
import backend.PostCodes;
import backend.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends BabyTestBase {

	@Test
	public void pollingShowsTheUnreadCountsAndKeepsMyBabiesCurrent() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String gran = user("gran", "外婆");
		Store.Baby xiao = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, xiao.id, dad, 1, "爸爸");
		String da = BabyCodes.addBaby(server, gran, "大宝", "外婆").id;
		BabyCodes.addMember(server, da, mom, 2, "亲友");
		birthday(xiao, 0);
		PostCodes.addComment(server, PostCodes.addPost(server, xiao.id, mom, "宝宝会走路了", null), dad, "真棒");
		PostCodes.addPost(server, xiao.id, dad, "去公园", null);
		PostCodes.addPost(server, da, gran, "大宝的新衣服", null);
		MessageCodes.addMail(server, dad, mom, "晚上回家吃饭吗");
		as("gran", () -> Relation.ApplyBaby(xiao.id));

		Activity centre = messageCentre("mom");
		assertEquals(List.of("", "1", "1", "1"), tabBadges(centre));
		assertEquals("5", badge(((NavigationBar) centre.findViewById(R.id.act_09_navigator)).NotificationIcon));
		centre.findViewById(R.id.navigator_button_left).performClick();
		assertEquals("新", badge(centre.findViewById(R.id.system_menu_notify_noti)));
		assertEquals("新", badge(centre.findViewById(R.id.system_menu_follow_noti)));
		assertEquals(List.of("小宝"), menuBabies(centre));
		assertEquals("新", badge(menuBaby(centre, "小宝").findViewById(R.id.baby_list_on_menu_noti)));

		BabyCodes.addMember(server, da, mom, 1, "亲友");
		// the next poll, which the timer makes every five minutes
		_Runtime.MSG.cancelTimer();
		_Runtime.MSG.startTimer();
		until(() -> _Runtime.MSG.MailMessageCount == 1);
		centre.findViewById(R.id.system_menu_btn_notify).performClick();
		Activity again = Screens.next(10000);
		again.findViewById(R.id.navigator_button_left).performClick();
		assertEquals(List.of("小宝", "大宝"), menuBabies(again));
	}

	@Test
	public void systemMessagesOpenTheBabyTheUserOrTheBirthdayGift() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String gran = user("gran", "外婆");
		Store.Baby xiao = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		String da = BabyCodes.addBaby(server, dad, "大宝", "爸爸").id;
		BabyCodes.addMember(server, da, mom, 1, "妈妈");
		birthday(xiao, 0);
		MessageCodes.addSystemMessage(server, mom, 0, "欢迎使用开心果", null, null);
		MessageCodes.addSystemMessage(server, mom, 2, "外婆接受了您的邀请", gran, xiao.id);
		MessageCodes.addSystemMessage(server, mom, 4, "爸爸修改了您与大宝的关系", dad, da);

		Activity centre = messageCentre("mom");
		until(() -> column(centre, R.id.item_system_message_title).size() == 4);
		assertEquals(List.of("生日提醒", "变化通知", "邀请接受通知", "系统消息"), column(centre, R.id.item_system_message_title));
		assertEquals("今天是小宝的1岁生日，送上一份生日礼物吧！", column(centre, R.id.item_system_message_content).get(0));

		tap(centre, R.id.item_system_message_title, "生日提醒");
		assertEquals(List.of("查看小宝", "赠送生日礼物"), items());
		choose("赠送生日礼物");
		Activity gift = Screens.next(10000);
		assertEquals(act_10_new_gift.class, gift.getClass());
		assertEquals("小宝", title(gift));
		assertTrue(gift.getIntent().getBooleanExtra("birth", false));

		tap(centre, R.id.item_system_message_title, "变化通知");
		assertEquals(List.of("查看爸爸", "查看大宝"), items());
		choose("查看大宝");
		assertEquals(act_12_baby_profile.class, Screens.next(10000).getClass());

		tap(centre, R.id.item_system_message_title, "邀请接受通知");
		assertEquals(List.of("查看外婆"), items());
		choose("查看外婆");
		assertEquals("外婆", text(Screens.next(10000), R.id.act_17_nick));
	}

	@Test
	public void contentMessagesShowTheCommentTheReplyAndThePost() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String gran = user("gran", "外婆");
		String xiao = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, xiao, dad, 1, "爸爸");
		BabyCodes.addMember(server, xiao, gran, 2, "外婆");
		PostCodes.addComment(server, PostCodes.addPost(server, xiao, mom, "宝宝会走路了", null), gran, "真棒");
		int park = PostCodes.addPost(server, xiao, dad, "去公园", null);
		int asked = PostCodes.addComment(server, park, mom, "好玩吗");
		reply(PostCodes.addComment(server, park, dad, "很好玩"), asked);

		Activity centre = messageCentre("mom");
		tab(centre, R.id.act_09_radio_post);
		until(() -> column(centre, R.id.item_content_message_nick).size() == 2);
		assertEquals(List.of("爸爸", "外婆"), column(centre, R.id.item_content_message_nick));
		assertEquals(List.of("很好玩 //@妈妈：好玩吗", "真棒"), column(centre, R.id.item_content_message_content));
		assertEquals(List.of("爸爸:", "妈妈:"), column(centre, R.id.item_content_message_pnick));
		assertEquals(List.of("去公园", "宝宝会走路了"), column(centre, R.id.item_content_message_pcontent));

		tap(centre, R.id.item_content_message_nick, "爸爸");
		assertEquals(List.of("查看原贴", "查看爸爸"), items());
		choose("查看爸爸");
		assertEquals("爸爸", text(Screens.next(10000), R.id.act_17_nick));
		tap(centre, R.id.item_content_message_nick, "外婆");
		assertEquals(List.of("查看原贴", "查看外婆"), items());
		choose("查看原贴");
		Activity post = Screens.next(10000);
		assertEquals("查看帖子", title(post));
		assertEquals("宝宝会走路了", text(post, R.id.act_15_content));

		// a comment that comes without its post shows no quote, and its menu opens no post
		server.on("cntmsg", (req, out) -> out.add("comments", JsonParser.parseString("[{\"comment_id\":\"99\","
				+ "\"user_id\":\"" + gran + "\",\"user_nick\":\"外婆\",\"content\":\"好可爱\"}]").getAsJsonArray()));
		tab(centre, R.id.act_09_radio_system);
		tab(centre, R.id.act_09_radio_post);
		until(() -> column(centre, R.id.item_content_message_content).equals(List.of("好可爱")));
		assertEquals(List.of(""), column(centre, R.id.item_content_message_pnick));
		tap(centre, R.id.item_content_message_nick, "外婆");
		choose("查看原贴");
		assertNull(shadowOf(centre).getNextStartedActivity());
	}

	@Test
	public void invitationsAndApplicationsAreAcceptedOrIgnored() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String gran = user("gran", "外婆");
		String xiao = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		String da = BabyCodes.addBaby(server, gran, "大宝", "外婆").id;
		as("dad", () -> Relation.ApplyBaby(xiao));
		as("gran", () -> RelationMessage.InviteInternal(mom, da));

		Activity centre = messageCentre("mom");
		tab(centre, R.id.act_09_radio_friend);
		until(() -> column(centre, R.id.item_relation_message_nick).size() == 2);
		assertEquals(List.of("外婆", "爸爸"), column(centre, R.id.item_relation_message_nick));
		assertEquals(List.of("邀请您关注 大宝", "申请关注 小宝"), column(centre, R.id.item_relation_message_description));

		row(centre, R.id.item_relation_message_nick, "爸爸").findViewById(R.id.item_relation_message_accept).performClick();
		until(() -> column(centre, R.id.item_relation_message_status).equals(List.of("已接受")));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("去设置TA与宝宝的关系吧", String.valueOf(shadowOf(offer).getMessage()));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity change = Screens.next(10000);
		assertEquals("修改用户关系", title(change));
		assertEquals("亲友", text(change, R.id.act_18_baby_relation));
		assertEquals(R.id.act_18_permission_reader, ((RadioGroup) change.findViewById(R.id.act_18_permission)).getCheckedRadioButtonId());

		row(centre, R.id.item_relation_message_nick, "外婆").findViewById(R.id.item_relation_message_ignore).performClick();
		until(() -> column(centre, R.id.item_relation_message_status).equals(List.of("已忽略", "已接受")));
		synchronized (server.store()) {
			assertEquals(2, server.store().permission(dad, xiao));
			assertEquals(3, server.store().permission(mom, da));
			MessageCodes.SystemMessage told = last(server.store().messages.system);
			assertEquals(dad + " 3 " + mom, told.toUserId + " " + told.type + " " + told.userId);
		}
	}

	@Test
	public void mailTabListsConversationsOpensAndDeletesThem() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String gran = user("gran", "外婆");
		MessageCodes.addMail(server, dad, mom, "晚上回家吃饭吗");
		MessageCodes.addMail(server, mom, dad, "回");
		MessageCodes.addMail(server, gran, mom, "周末来玩");

		Activity centre = messageCentre("mom");
		tab(centre, R.id.act_09_radio_mail);
		until(() -> column(centre, R.id.mailitem_user_nick).size() == 2);
		assertEquals(List.of("外婆  [1]", "爸爸  [2]"), column(centre, R.id.mailitem_user_nick));
		assertEquals(List.of("周末来玩", "回"), column(centre, R.id.mailitem_content));

		ListView list = centre.findViewById(R.id.act_09_message_list);
		View granRow = row(centre, R.id.mailitem_user_nick, "外婆  [1]");
		list.getOnItemLongClickListener().onItemLongClick(list, granRow, list.getPositionForView(granRow), 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除与此人所有的私信吗？", String.valueOf(shadowOf(confirm).getMessage()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> column(centre, R.id.mailitem_user_nick).equals(List.of("爸爸  [2]")));
		synchronized (server.store()) {
			MessageCodes.Mail deleted = server.store().messages.mails.get(2);
			assertEquals(List.of(mom), List.copyOf(deleted.deletedFor));
		}

		// the list's header row opens nothing
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(centre).getNextStartedActivity());
		tap(centre, R.id.mailitem_user_nick, "爸爸  [2]");
		Activity talk = Screens.next(10000);
		assertEquals("爸爸", text(talk, R.id.act_09_to_user_nick));
		until(() -> mails(talk).equals(List.of("晚上回家吃饭吗", "回")));
	}

	@Test
	public void privateMailPagesOlderMailsSendsAndGuardsTheDraft() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		for (int i = 1; i <= 20; i++)
			MessageCodes.addMail(server, i % 2 == 1 ? dad : mom, i % 2 == 1 ? mom : dad, "第" + i + "封");
		Activity talk = conversation("mom", "爸爸  [20]");
		until(() -> mails(talk).size() == 15);
		assertEquals("第6封", mails(talk).get(0));
		assertEquals("第20封", mails(talk).get(14));
		tapMore(talk.findViewById(R.id.act_09_mail_list));
		until(() -> mails(talk).size() == 20);
		assertEquals("第1封", mails(talk).get(0));

		talk.findViewById(R.id.act_09_send_button).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) talk.findViewById(R.id.act_09_send_text)).setText("晚安");
		talk.findViewById(R.id.act_09_send_button).performClick();
		until(() -> mails(talk).size() == 21);
		assertEquals("晚安", mails(talk).get(20));
		assertEquals("", text(talk, R.id.act_09_send_text));
		synchronized (server.store()) {
			MessageCodes.Mail sent = last(server.store().messages.mails);
			assertEquals(mom + " " + dad + " 晚安", sent.fromUserId + " " + sent.toUserId + " " + sent.content);
		}

		((EditText) talk.findViewById(R.id.act_09_send_text)).setText("明天见");
		shadowOf(talk).setIsTaskRoot(false);
		talk.onBackPressed();
		assertEquals("是否放弃所输入的内容？", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(talk.isFinishing());
	}

	@Test
	public void choosingAnotherCorrespondentReloadsTheConversationWithThem() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String gran = user("gran", "外婆");
		user("uncle", "舅舅");
		String xiao = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, xiao, dad, 1, "爸爸");
		BabyCodes.addMember(server, xiao, gran, 2, "外婆");
		portrait(dad, Color.RED);
		portrait(gran, Color.GREEN);
		MessageCodes.addMail(server, dad, mom, "爸爸的信");
		MessageCodes.addMail(server, gran, mom, "外婆的信");

		Activity talk = conversation("mom", "爸爸  [1]");
		until(() -> mails(talk).equals(List.of("爸爸的信")) && shows(talk, "爸爸的信", Color.RED));
		talk.findViewById(R.id.act_09_to_user_line).performClick();
		Activity users = nextFrom(talk);
		assertEquals("切换私信用户", title(users));
		until(() -> column(users, R.id.act_06_friends, R.id.item_mail_user_nick).size() == 2);
		assertEquals(List.of("爸爸", "外婆"), column(users, R.id.act_06_friends, R.id.item_mail_user_nick));
		tapRow(users.findViewById(R.id.act_06_friends), textView(users, R.id.item_mail_user_nick, "外婆"));
		assertTrue(users.isFinishing());
		returnResult(users, talk);

		assertEquals("外婆", text(talk, R.id.act_09_to_user_nick));
		until(() -> mails(talk).equals(List.of("外婆的信")) && shows(talk, "外婆的信", Color.GREEN));
	}

	@Test
	public void unreadCountsFallAsTheMessagesAreSeen() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		Store.Baby xiao = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, xiao.id, dad, 1, "爸爸");
		birthday(xiao, 2);
		int walk = PostCodes.addPost(server, xiao.id, mom, "宝宝会走路了", null);
		PostCodes.addComment(server, walk, mom, "我自己的评论");
		PostCodes.addComment(server, walk, dad, "真棒");
		PostCodes.addPost(server, xiao.id, dad, "去公园", null);
		MessageCodes.addMail(server, dad, mom, "晚上回家吃饭吗");
		MessageCodes.addMail(server, mom, dad, "回");
		login("mom@example.com", PASSWORD);

		assertEquals("1 1 0 1 " + xiao.id, counts());
		assertEquals("1 1 0 1 " + xiao.id, counts());
		synchronized (server.store()) {
			assertEquals("小宝还有2天就1岁了，别忘了送上生日礼物哦！", server.store().messages.system.get(0).content);
		}
		request(() -> SystemMessage.GetMessage(new ArrayList<>()));
		request(() -> ContentMessage.GetMessage(new ArrayList<>()));
		assertEquals("0 0 0 1 " + xiao.id, counts());
		request(() -> Mail.GetMailByUser(new ArrayList<>(), dad));
		request(() -> Post.GetPostList(new ArrayList<>(), xiao.id, false, false, new SyncState("x")));
		PostCodes.addPost(server, xiao.id, mom, "我自己的帖子", null);
		assertEquals("0 0 0 0 ", counts());

		PostCodes.addComment(server, walk, dad, "再来一张");
		MessageCodes.addMail(server, dad, mom, "好的");
		PostCodes.addPost(server, xiao.id, dad, "晚饭", null);
		assertEquals("0 1 0 1 " + xiao.id, counts());
		request(() -> Mail.GetMessage(new ArrayList<>()));
		assertEquals("0 1 0 0 " + xiao.id, counts());
	}

	@Test
	public void messageListsComeInPagesOf15() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		for (int i = 1; i <= 20; i++)
			MessageCodes.addSystemMessage(server, dad, 0, "通知" + i, null, null);
		for (int i = 1; i <= 17; i++)
			MessageCodes.addMail(server, user("friend" + i, "朋友" + i), dad, "你好" + i);
		List<String> babies = new ArrayList<>();
		for (int i = 1; i <= 16; i++)
			babies.add(BabyCodes.addBaby(server, mom, "宝宝" + i, "妈妈").id);
		as("mom", () -> {
			NetworkHelper.ReceiveData sent = null;
			for (String baby : babies)
				if (!(sent = RelationMessage.InviteInternal(dad, baby)).isSuccess)
					break;
			return sent;
		});

		Activity centre = messageCentre("dad");
		pages(centre, R.id.item_system_message_content, 20, "通知20", "通知1");
		tab(centre, R.id.act_09_radio_friend);
		pages(centre, R.id.item_relation_message_description, 16, "邀请您关注 宝宝16", "邀请您关注 宝宝1");
		tab(centre, R.id.act_09_radio_mail);
		pages(centre, R.id.mailitem_content, 17, "你好17", "你好1");
	}

	// ---- users, devices and seeded data ----

	/** Signs in as that user on their own device, sends one request with the app's code, and leaves. */
	private void as(String name, Callable<NetworkHelper.ReceiveData> call) throws Exception {
		login(name + "@example.com", PASSWORD);
		until(MessageTest::polled);
		assertTrue(request(call).isSuccess);
		restartProcess();
	}

	/** Whether the first poll after signing in has come back. */
	private static boolean polled() {
		return new SyncState("babylist_my").getSyncState().length() > 0;
	}

	/** The baby turns one that many days from today. */
	private void birthday(Store.Baby baby, int inDays) {
		LocalDate day = LocalDate.now().plusDays(inDays).minusYears(1);
		synchronized (server.store()) {
			baby.birth = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
	}

	/** Makes the comment a reply to another one, as crtcmt with reply_comment_id does. */
	private void reply(int commentId, int repliedId) {
		synchronized (server.store()) {
			server.store().comments.get(commentId).replyCommentId = String.valueOf(repliedId);
		}
	}

	/** Gives the user a portrait of one colour. */
	private void portrait(String userId, int color) {
		Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		synchronized (server.store()) {
			server.store().users.get(userId).portrait = server.fileUrl(server.store().putFile(out.toByteArray(), ".png"));
		}
	}

	/** msgnum as the app sends it: "system content relation mail my_baby". */
	private static String counts() throws Exception {
		JSONObject n = request(() -> {
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode = "msgnum";
			return _Runtime.NET.SendRequest(send, null);
		}).ReceiveJSON;
		return n.getInt("system") + " " + n.getInt("content") + " " + n.getInt("relation") + " " + n.getInt("mail") + " "
				+ n.getString("my_baby");
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	// ---- the message centre ----

	/** Signs in and opens the message centre from the system menu once the first poll has come back. */
	private Activity messageCentre(String name) throws Exception {
		Activity first = login(name + "@example.com", PASSWORD);
		until(MessageTest::polled);
		return menu(first, R.id.system_menu_btn_notify);
	}

	/** Opens the mail tab of the message centre and the conversation in the row showing that nick. */
	private Activity conversation(String name, String row) throws Exception {
		Activity centre = messageCentre(name);
		tab(centre, R.id.act_09_radio_mail);
		until(() -> row(centre, R.id.mailitem_user_nick, row) != null);
		tap(centre, R.id.mailitem_user_nick, row);
		return Screens.next(10000);
	}

	/** Opens the screen's system menu and one of its entries. */
	private static Activity menu(Activity screen, int entry) throws Exception {
		screen.findViewById(R.id.navigator_button_left).performClick();
		screen.findViewById(entry).performClick();
		return Screens.next(10000);
	}

	/** The babies the open system menu lists under "my babies". */
	private static List<String> menuBabies(Activity screen) {
		List<String> out = new ArrayList<>();
		for (View v : views(screen.findViewById(R.id.system_menu_mybabies_placeholder)))
			if (v.getId() == R.id.baby_list_on_menu_nick)
				out.add(((TextView) v).getText().toString());
		return out;
	}

	private static View menuBaby(Activity screen, String nick) {
		View v = textView(screen, R.id.baby_list_on_menu_nick, nick);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}

	/** What a badge shows: its number or "新", "" when hidden. */
	private static String badge(View noti) {
		TextView shown = find(noti, TextView.class, null);
		return shown.getVisibility() == View.VISIBLE ? shown.getText().toString() : "";
	}

	/** The badges of the system, content, relation and mail tabs, once the first tab has loaded. */
	private static List<String> tabBadges(Activity centre) throws Exception {
		until(() -> badge(centre.findViewById(R.id.act_09_noti_system)).isEmpty());
		List<String> out = new ArrayList<>();
		for (int id : new int[] { R.id.act_09_noti_system, R.id.act_09_noti_post, R.id.act_09_noti_friend,
				R.id.act_09_noti_mail })
			out.add(badge(centre.findViewById(id)));
		return out;
	}

	/** Picks a tab once the spinner of the tab shown has gone, as a user can. */
	private static void tab(Activity centre, int radio) throws Exception {
		until(() -> !((act_00_base) centre).isLoading());
		((RadioButton) centre.findViewById(radio)).performClick();
	}

	/** The list shows 15 rows and "更  多", which loads the rest; the first and last rows are as given. */
	private static void pages(Activity centre, int id, int total, String first, String last) throws Exception {
		until(() -> column(centre, id).size() == 15);
		assertEquals(first, column(centre, id).get(0));
		View more = tapMore(centre.findViewById(R.id.act_09_message_list));
		until(() -> column(centre, id).size() == total);
		assertEquals(last, column(centre, id).get(total - 1));
		assertTrue(more.getPaddingTop() < 0);
	}

	/** The texts of that view in the message list's rows, top to bottom. */
	private static List<String> column(Activity screen, int id) {
		return column(screen, R.id.act_09_message_list, id);
	}

	private static List<String> column(Activity screen, int list, int id) {
		List<String> out = new ArrayList<>();
		for (View row : rows(screen.findViewById(list))) {
			View v = row.findViewById(id);
			if (v instanceof TextView && v.isShown())
				out.add(((TextView) v).getText().toString());
		}
		return out;
	}

	/** The message list's row whose view with that id shows the text, or null. */
	private static View row(Activity screen, int id, String text) {
		for (View row : rows(screen.findViewById(R.id.act_09_message_list))) {
			View v = row.findViewById(id);
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
				return row;
		}
		return null;
	}

	private static void tap(Activity screen, int id, String text) {
		View row = row(screen, id, text);
		assertNotNull(text, row);
		tapRow(screen.findViewById(R.id.act_09_message_list), row);
	}

	// ---- the conversation ----

	/** The mails of the conversation, oldest first. */
	private static List<String> mails(Activity talk) {
		return column(talk, R.id.act_09_mail_list, R.id.mailitem_content);
	}

	/** Whether the row with that mail shows a portrait of that colour. */
	private static boolean shows(Activity talk, String mail, int color) {
		for (View row : rows(talk.findViewById(R.id.act_09_mail_list))) {
			TextView content = row.findViewById(R.id.mailitem_content);
			if (content == null || !mail.equals(content.getText().toString()))
				continue;
			Bitmap shown = picture(row.findViewById(R.id.mailitem_accounthead));
			return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == color;
		}
		return false;
	}
}
