/*
 * Tests inviting friends and family through the phone's address book, QQ and Sina, and how the
 * server records, matches and refuses external invitations. AddressBook is a test contacts
 * provider: it serves rows from a static people list and counts down a latch once the cursor for
 * the full contact list closes. The @Before method resets both and registers the provider under
 * the contacts authority before each test. Tests sign in, drive the screens, then compare toasts
 * with the server Store's invitations, sent mails and partner posts, reading the Store under its
 * lock. Helpers flatten lists and invitations into strings, so one assertEquals checks both order
 * and fields.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norroro.kxg.ds.ExternalInvitation;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BabyCodes;
import backend.PartnerPlatform;
import backend.Store;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class InviteTest extends PartnerTestBase {

	private static final String PASSWORD = "secret1";
	/**
	 * The text the partner posts carry after the @-mention of the invited friend; the QQ and Sina
	 * tests compare whole posts against it.
	 */
	private static final String INVITATION = " 快来开心果关注我的宝宝吧，共同分享成长的喜悦！戳这里下载：http://www.download.example";

	/** The phone's contacts, each {name, phone numbers and e-mail addresses...}. */
	public static class AddressBook extends StandInProvider {
		static final List<String[]> people = new ArrayList<>();
		/**
		 * Counted down when the cursor over all contacts is closed; a latch fires only once, so
		 * each test gets a new one.
		 */
		static CountDownLatch read = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The contacts query returns every person, with _id i+1 and display_name, only when
			// there is no selection; a filtered contacts query gets an empty cursor.
			if (uri.getPath().equals("/contacts")) {
				MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name" }) {
					@Override
					public void close() {
						super.close();
						// Only closing the unfiltered list signals that reading has finished;
						// closing filtered contact cursors leaves the latch alone.
						if (selection == null)
							read.countDown();
					}
				};
				for (int i = 0; selection == null && i < people.size(); i++)
					contacts.addRow(new Object[] { i + 1, people.get(i)[0] });
				return contacts;
			}
			// Takes the id after the '=' of the selection. For example, "contact_id = 2" is
			// trimmed to "2" and selects people.get(1).
			String[] person = people.get(Integer.parseInt(selection.substring(selection.indexOf('=') + 1).trim()) - 1);
			// A path ending in /emails asks for mail addresses; any other path asks for phone
			// numbers.
			boolean mails = uri.getPath().endsWith("/emails");
			MatrixCursor data = new MatrixCursor(new String[] { "contact_id", "data1" });
			// Entry 0 is the name, so the scan starts at 1; an entry containing '@' counts as mail
			// and anything else as a phone number.
			for (int i = 1; i < person.length; i++)
				if (person[i].contains("@") == mails)
					data.addRow(new Object[] { 0, person[i] });
			return data;
		}
	}

	private String mom;
	private String baby;

	@Before
	public void momAndHerBaby() {
		AddressBook.people.clear();
		AddressBook.read = new CountDownLatch(1);
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// Registered with an e-mail user name, which later tests use to show that inviting her own
		// address is refused.
		mom = server.addUser("mom@example.com", "妈妈", PASSWORD);
		baby = BabyCodes.addBaby(server, mom, "豆豆", "妈妈").id;
	}

	@Test
	public void theHubOpensTheAddressBookAndSignsInToQQAndSinaFirst() throws Exception {
		Activity hub = hub();
		assertEquals("邀请亲友", text(hub, R.id.navigator_title));
		hub.findViewById(R.id.act_05_invite_address).performClick();
		assertEquals("邀请通讯录亲友", text(Screens.next(10000), R.id.navigator_title));

		hub.findViewById(R.id.act_05_invite_qq).performClick();
		qqSignIn("10001");
		assertEquals("邀请腾讯微博好友", text(Screens.next(10000), R.id.navigator_title));
		hub.findViewById(R.id.act_05_invite_sina).performClick();
		sinaSignIn("weibo_mom");
		assertEquals("邀请新浪微博好友", text(Screens.next(10000), R.id.navigator_title));

		// signed in now: straight to the lists
		hub.findViewById(R.id.act_05_invite_qq).performClick();
		assertEquals(act_06_invite_qq.class, Screens.next(10000).getClass());
		hub.findViewById(R.id.act_05_invite_sina).performClick();
		assertEquals(act_06_invite_sina.class, Screens.next(10000).getClass());
	}

	@Test
	public void theAddressBookListsContactsWithAMobileOrMailAndInvitesByMailOrSms() throws Exception {
		AddressBook.people.add(new String[] { "外婆", "+8613800138000", "grandma@example.com" });
		// This contact has only a landline number and no mail address, so the list leaves her out
		// and shows only the other two.
		AddressBook.people.add(new String[] { "同事", "010-12345678" });
		AddressBook.people.add(new String[] { "阿姨", "aunt@example.com" });
		login("mom@example.com", PASSWORD);
		ActivityController<act_06_invite_addressbook> book = addressBook();
		ListView list = book.get().findViewById(R.id.act_06_friends);
		assertEquals(List.of("外婆", "阿姨"), nicks(list, R.id.partner_friend_nick));

		invite(list, "外婆");
		assertEquals("选择邀请方式", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		choose("grandma@example.com");
		assertEquals("邮件邀请发送成功", toast());
		synchronized (server.store()) {
			// The invitation is stored with channel book, the chosen address, the contact's name
			// and status 0, and a mail is sent to that address.
			assertEquals("[" + mom + " book grandma@example.com 外婆 0]", invitations());
			assertEquals("grandma@example.com", server.store().sentMails.get(0)[0]);
		}

		invite(list, "外婆");
		// The phone number is offered without the +86 prefix that the contact entry has, and that
		// shorter form is what reaches the SMS screen.
		choose("13800138000");
		assertEquals("外婆 (13800138000)", text(Screens.next(10000), R.id.act_06_to_user));

		// back from the SMS screen the list is as it was, and the screen manages no closed cursor that the
		// system would requery on its return
		book.pause().stop().restart().start().resume();
		assertEquals(List.of("外婆", "阿姨"), nicks(list, R.id.partner_friend_nick));
		for (Cursor managed : shadowOf(book.get()).getManagedCursors())
			assertFalse(managed.isClosed());
		// the screen made anew restores the address dialog with no row chosen: it offers no address
		book.recreate().get().showDialog(act_06_invite_addressbook.DIALOG_ADDRESS_BOOK);
		assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
	}

	@Test
	public void anSmsInvitationIsRecordedOnceThePhoneReportsItSent() throws Exception {
		Activity settings = login("mom@example.com", PASSWORD);
		settings.findViewById(R.id.navigator_button_left).performClick();
		// Waits until the system menu lists the baby, as hub does, before opening the SMS screen.
		until(() -> find(settings.getWindow().getDecorView(), TextView.class, "豆豆") != null);

		Activity sms = smsScreen("外婆", "13800138000");
		assertEquals("发送邀请短信", text(sms, R.id.navigator_title));
		EditText content = sms.findViewById(R.id.act_06_sms_content);
		// The SMS body starts out filled with an invitation text; it is cleared to show that an
		// empty body is refused and the screen stays open.
		assertTrue(content.getText().toString().startsWith("hello，快来“开心果”关注我的宝宝吧"));
		content.setText("");
		sms.findViewById(R.id.navigator_button_right).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(sms.isFinishing());

		content.setText("外婆，来看豆豆吧");
		sms.findViewById(R.id.navigator_button_right).performClick();
		assertTrue(sms.isFinishing());
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000 外婆，来看豆豆吧", sent.getDestinationAddress() + " " + sent.getText());
		ShadowToast.reset();
		// Nothing is recorded when the message is handed to SmsManager; the invitation is stored
		// only once the sent intent reports RESULT_OK.
		sent.getSentIntent().send(Activity.RESULT_OK);
		assertEquals("邀请短信发送成功", toast());
		until(() -> invitations().equals("[" + mom + " book 13800138000 外婆 0]"));
		assertTrue(server.sentMails().isEmpty());

		smsScreen("外公", "13900139000").findViewById(R.id.navigator_button_right).performClick();
		ShadowToast.reset();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("邀请短信发送失败", toast());
		// A failed send shows the failure toast and adds no invitation, so the list still holds
		// only the first one.
		assertEquals("[" + mom + " book 13800138000 外婆 0]", invitations());
	}

	@Test
	public void qqFriendsComeInPagesOf15AndAreInvitedByAnAtPost() throws Exception {
		PartnerPlatform.Account me = server.qq().addAccount("10001", "豆豆妈");
		for (int i = 1; i <= 16; i++)
			server.qq().addAccount(String.format("friend%02d", i), String.format("好友%02d", i));
		Activity hub = hub();
		hub.findViewById(R.id.act_05_invite_qq).performClick();
		qqSignIn("10001");
		ListView list = Screens.next(10000).findViewById(R.id.act_06_friends);
		// Sixteen friends span two pages of 15; the footer's negative top padding after the second
		// page means it has folded away, with no more to load.
		until(() -> nicks(list, R.id.partner_friend_nick).size() == 15);
		View more = tapMore(list);
		until(() -> nicks(list, R.id.partner_friend_nick).size() == 16);
		assertEquals("好友16", nicks(list, R.id.partner_friend_nick).get(15));
		assertTrue("no more pages", more.getPaddingTop() < 0);

		invite(list, "好友03");
		assertEquals("邀请发送成功", toast());
		PartnerPlatform.Post post = server.qq().postsOf(me).get(0);
		// QQ invitations mention the friend by account name and set syncflag to 1; the invitation
		// stores the friend's account id as its address.
		assertEquals("@friend03" + INVITATION, post.text);
		assertEquals("1", post.fields.get("syncflag"));
		String friend = server.qq().account("friend03").id;
		until(() -> invitations().equals("[" + mom + " qq " + friend + " 好友03 0]"));

		server.qq().revoke(me);
		ShadowToast.reset();
		invite(list, "好友04");
		assertEquals("邀请发送失败", toast());
		// After the grant is revoked the invite fails, and the count of 1 shows that no second
		// post was made.
		assertEquals(1, server.qq().postsOf(me).size());
	}

	@Test
	public void sinaFriendsAreInvitedByAnAtPost() throws Exception {
		PartnerPlatform.Account me = server.sina().addAccount("weibo_mom", "微博妈妈");
		String grandma = server.sina().addAccount("weibo_grandma", "外婆").id;
		server.sina().addAccount("weibo_aunt", "阿姨");
		Activity hub = hub();
		hub.findViewById(R.id.act_05_invite_sina).performClick();
		sinaSignIn("weibo_mom");
		ListView list = Screens.next(10000).findViewById(R.id.act_06_friends);
		until(() -> nicks(list, R.id.partner_friend_nick).equals(List.of("外婆", "阿姨")));
		assertTrue("one page only", footer(list).getPaddingTop() < 0);

		invite(list, "外婆");
		assertEquals("邀请发送成功", toast());
		// Unlike QQ, the Sina post mentions the friend by nick rather than by account name.
		assertEquals("@外婆" + INVITATION, server.sina().postsOf(me).get(0).text);
		until(() -> invitations().equals("[" + mom + " sina " + grandma + " 外婆 0]"));

		server.sina().revoke(me);
		ShadowToast.reset();
		invite(list, "阿姨");
		assertEquals("邀请发送失败", toast());
		assertEquals(1, server.sina().postsOf(me).size());
	}

	@Test
	public void aMailInvitationReachesTheInviteeWhoRegistersWithThatAddress() throws Exception {
		AddressBook.people.add(new String[] { "外婆", "grandma@example.com" });
		login("mom@example.com", PASSWORD);
		invite(addressBook().get().findViewById(R.id.act_06_friends), "外婆");
		choose("grandma@example.com");
		assertEquals("邮件邀请发送成功", toast());

		// The invitee registers in a fresh process through a new QQ account, entering the invited
		// mail address as her user name.
		restartProcess();
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_qq_login).performClick();
		qqSignIn("20002");
		Activity register = Screens.next(10000);
		until(() -> text(register, R.id.act_03_nick).length() > 0);
		((TextView) register.findViewById(R.id.act_03_usn)).setText("grandma@example.com");
		((TextView) register.findViewById(R.id.act_03_pwd)).setText(PASSWORD);
		register.findViewById(R.id.navigator_button_right).performClick();
		Activity wizard = Screens.next(10000);
		assertEquals("收到的亲友邀请", text(wizard, R.id.navigator_title));
		ListView list = wizard.findViewById(R.id.act_03_invitation);
		until(() -> nicks(list, R.id.item_received_invitation_nick).equals(List.of("妈妈")));
		row(list, R.id.item_received_invitation_nick, "妈妈").findViewById(R.id.item_received_invitation_accept).performClick();
		until(() -> "已接受".equals(((TextView) row(list, R.id.item_received_invitation_nick, "妈妈")
				.findViewById(R.id.item_received_invitation_status)).getText().toString()));
		synchronized (server.store()) {
			Store.Membership m = server.store().membership(server.store().userByName("grandma@example.com").id, baby);
			// Accepting the invitation makes her a member of the baby with permission 2 and the
			// relation shown here.
			assertEquals("2 亲友", m.permission + " " + m.relation);
		}
	}

	@Test
	public void invitationsReachOnlyTheAddressedPersonOncePerInviter() throws Exception {
		server.addUser("dad@example.com", "爸爸", PASSWORD);
		login("mom@example.com", PASSWORD);
		// The mother invites one address in mixed case, a QQ id, a mobile number and a Sina id;
		// the father then invites the same mail address in lower case.
		for (String[] i : new String[][] { { "book", "Grandma@Example.com" }, { "qq", "OPENID-G" },
				{ "book", "13800138000" }, { "sina", "1800000099" } })
			assertTrue(ExternalInvitation.sendExternalInvitation(i[0], i[1], "亲人").isSuccess);
		login("dad@example.com", PASSWORD);
		assertTrue(ExternalInvitation.sendExternalInvitation("book", "grandma@example.com", "妈").isSuccess);

		// the address in another case and her QQ account: each inviter once
		assertEquals("true", register("OPENID-G", "grandma@example.com"));
		// The QQ account and the address in another case both match, yet each inviter is listed
		// only once.
		assertEquals("[妈妈, 爸爸]", inviters());
		assertEquals("true", register("OPENID-X", "13800138000"));
		assertEquals("[妈妈]", inviters());
		// an id invited on Sina is not that QQ account; another mobile was not invited
		assertEquals("false", register("1800000099", "13800138001"));
		assertEquals("[]", inviters());
		// Handling the invitation from the mother fails because she never invited this newly
		// registered user.
		NetworkHelper.ReceiveData answer = ExternalInvitation.HandleExternalInvitation(mom, true);
		assertEquals("false 没有这个邀请", answer.isSuccess + " " + answer.ReceiveNote);
	}

	@Test
	public void extinvChecksChannelAndAddressAndKeepsOneInvitationPerAddress() throws Exception {
		bind(mom, "qq", "MY-OPENID");
		login("mom@example.com", PASSWORD);
		assertEquals("不支持的邀请方式", note("weixin", "wx-grandma"));
		assertEquals("邀请地址不能为空", note("qq", " "));
		assertEquals("输入了不正确的邮件地址或手机号", note("book", "010-12345678"));
		// Inviting oneself is refused by mail address compared without case, and by a QQ openid
		// bound to one's own account.
		assertEquals("不能邀请自己", note("book", "MOM@example.com"));
		assertEquals("不能邀请自己", note("qq", "MY-OPENID"));

		assertEquals("", note("book", "grandma@example.com"));
		assertEquals("", note("book", "GRANDMA@example.com"));
		assertEquals("", note("book", "13800138000"));
		assertEquals("[" + mom + " book grandma@example.com 某人 0, " + mom + " book 13800138000 某人 0]", invitations());
		assertEquals(2, server.sentMails().size());
		// The same address in another case keeps the one stored invitation yet sends a second
		// mail, addressed exactly as it was typed.
		assertEquals("GRANDMA@example.com", server.sentMails().get(1)[0]);
	}

	// ---- helpers ----

	/** Signs mom in and opens the invite hub from the system menu, once the menu lists her baby. */
	private Activity hub() throws Exception {
		Activity settings = login("mom@example.com", PASSWORD);
		settings.findViewById(R.id.navigator_button_left).performClick();
		until(() -> find(settings.getWindow().getDecorView(), TextView.class, "豆豆") != null);
		settings.findViewById(R.id.system_menu_btn_invite).performClick();
		return Screens.next(10000);
	}

	/** Opens the address book and waits until it has read the contacts. */
	private static ActivityController<act_06_invite_addressbook> addressBook() throws Exception {
		// setup runs the screen through its lifecycle, which starts the contact read that the
		// latch below waits for.
		ActivityController<act_06_invite_addressbook> book = Robolectric.buildActivity(act_06_invite_addressbook.class).setup();
		assertTrue(AddressBook.read.await(10, TimeUnit.SECONDS));
		ListView list = book.get().findViewById(R.id.act_06_friends);
		// The latch only shows that the contacts cursor closed; the folded footer shows that the
		// list has been filled from it.
		until(() -> footer(list).getPaddingTop() < 0);	// read, and the footer folded away
		return book;
	}

	private static Activity smsScreen(String name, String address) {
		// The SMS screen takes the invitee's name and address as intent extras, the same ones the
		// address book passes on.
		Intent intent = new Intent(_Runtime.getAppContext(), act_06_send_sms.class)
				.putExtra("name", name).putExtra("address", address);
		return Robolectric.buildActivity(act_06_send_sms.class, intent).setup().get();
	}

	/** Registers a new user bound to that QQ account; returns has_invitation. */
	private static String register(String openId, String userName) {
		_Runtime.User.QQUID = openId;
		_Runtime.User.QQToken = "T";
		// The expiry is set one hour ahead in epoch seconds, so the QQ token counts as valid at
		// registration.
		_Runtime.User.QQExpire = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
		NetworkHelper.ReceiveData r = _Runtime.User.PartnerRegister("qq", "新用户", userName, PASSWORD, "");
		// The server's note is used as the failure message, so a refused registration shows why it
		// failed.
		assertTrue(r.ReceiveNote, r.isSuccess);
		return r.ReceiveJSON.optString("has_invitation");
	}

	/** The nicks of the inviters getinv lists for the user signed in. */
	private static String inviters() {
		JSONArray users = ExternalInvitation.getExternalInvitationAfterRegister().ReceiveJSON.optJSONArray("users");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < users.length(); i++)
			out.add(users.optJSONObject(i).optString("user_nick"));
		return out.toString();
	}

	/** The failure note of an extinv to someone, "" when it succeeds. */
	private static String note(String code, String address) {
		NetworkHelper.ReceiveData r = ExternalInvitation.sendExternalInvitation(code, address, "某人");
		// Maps success to an empty string so that one assertEquals covers both success and the
		// exact refusal text.
		return r.isSuccess ? "" : r.ReceiveNote;
	}

	/** The server's invitations: inviter, channel, address, name and status each. */
	private String invitations() {
		// Locked on the Store because the server side may be changing its lists while the test
		// reads them.
		synchronized (server.store()) {
			List<String> out = new ArrayList<>();
			for (Store.Invitation i : server.store().invitations)
				out.add(i.fromUserId + " " + i.partnerCode + " " + i.address + " " + i.toName + " " + i.acceptStatus);
			return out.toString();
		}
	}

	/** Taps the invite button on the contact's or friend's row. */
	private static void invite(ListView list, String nick) {
		row(list, R.id.partner_friend_nick, nick).findViewById(R.id.partner_friend_invite_btn).performClick();
		// Idling the main looper runs the work the click posted, so the following toast or dialog
		// is already there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses an item of the list dialog shown last. */
	private static void choose(String item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
			items.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
		// Lists the items in the failure message, so a missing choice shows what the dialog
		// actually offered.
		assertTrue(item + " not in " + items, items.contains(item));
		// Clicks by index in the adapter's order, then idles the looper so the choice's handler
		// has run on return.
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's row whose TextView nickId shows the nick. */
	private static View row(ListView list, int nickId, String nick) {
		for (View row : BabyTestBase.rows(list)) {
			TextView t = row.findViewById(nickId);
			if (t != null && nick.equals(t.getText().toString()))
				return row;
		}
		// Only the first matching row is returned; no match fails the test at once.
		throw new AssertionError("no row " + nick);
	}

	/** The nicks the list's rows show, in order. */
	private static List<String> nicks(ListView list, int nickId) {
		List<String> out = new ArrayList<>();
		for (View row : BabyTestBase.rows(list)) {
			TextView t = row.findViewById(nickId);
			// Rows without that view, such as a loading footer, are left out, so only friend or
			// invitation rows are counted.
			if (t != null)
				out.add(t.getText().toString());
		}
		return out;
	}
}
