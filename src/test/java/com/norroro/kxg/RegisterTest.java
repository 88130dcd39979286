/*
 * Robolectric tests of signing up through a partner account. Each test signs in on the login
 * screen with a QQ or Sina account that has no user yet, lands on the registration screen, fills
 * it in and presses the navigator's right button. It then checks the screen that opens next and
 * what the fake server stored. Every read or write of server.store() sits inside synchronized on
 * that store. until(...) waits for background work such as profile loading or posting, and
 * Screens.next(10000) waits for the next started activity.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroro.kxg.util.FileHelper;

import backend.PartnerPlatform;
import backend.Store;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends PartnerTestBase {

	/**
	 * Exact text the partner platform must receive when the promote box is ticked; the QQ and Sina
	 * tests both compare the platform's single post against it.
	 */
	private static final String PROMOTION = "我在使用“开心果”应用，记录宝宝成长的喜悦，分享给最亲密的人！大家快来吧，戳这里下载：http://www.download.example";

	@Test
	public void registerWithQQTakesTheProfileAndSharesTheApp() throws Exception {
		// The account id matches the one given to registerScreen, so the sign-in resolves to this
		// account and the register screen preloads its nick and portrait.
		PartnerPlatform.Account qq = server.qq().addAccount("10001", "豆豆妈");
		Activity register = registerScreen("qq", "10001");
		ImageView portrait = register.findViewById(R.id.act_03_portrait_img).findViewById(R.id.account_head);
		until(() -> "豆豆妈".equals(text(register, R.id.act_03_nick)));
		// The portrait counts as loaded only once a drawable exists and it is no longer the
		// default head_account resource.
		until(() -> portrait.getDrawable() != null
				&& shadowOf(portrait.getDrawable()).getCreatedFromResId() != R.drawable.head_account);

		((TextView) register.findViewById(R.id.act_03_usn)).setText("mom@example.com");
		((TextView) register.findViewById(R.id.act_03_pwd)).setText("secret1");
		((CheckBox) register.findViewById(R.id.act_03_check_promote)).setChecked(true);
		// All fields are valid here, so this single press registers the user and, because promote
		// is checked, also shares the app.
		clickNext(register);
		assertEquals(act_04_create_baby.class, Screens.next(10000).getClass());
		// The share is posted in the background, so the test waits for exactly one post before
		// reading it.
		until(() -> server.qq().posts().size() == 1);
		assertEquals(PROMOTION, server.qq().posts().get(0).text);
		synchronized (server.store()) {
			Store.User u = server.store().userByName("mom@example.com");
			assertEquals("豆豆妈", u.nick);
			// Registration keeps the partner's portrait as a URL and links the QQ account id as
			// element 0 of the user's "qq" partner entry.
			assertTrue(u.portrait.startsWith("http://"));
			assertEquals(qq.id, u.partners.get("qq")[0]);
		}

		// After a restart, logging in with the chosen name and password reaches the settings
		// screen, which shows the account was stored on the server.
		restartProcess();
		assertEquals(act_07_personal_setting.class, login("mom@example.com", "secret1").getClass());
	}

	@Test
	public void registerChecksInputAndKeepsUserNamesUnique() throws Exception {
		// Pre-existing user whose name differs from the one tried below only in letter case.
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity register = registerScreen("qq", "10001");
		// Waits for the partner nick to arrive so it cannot overwrite the text the test sets next.
		until(() -> text(register, R.id.act_03_nick).length() > 0);
		TextView nick = register.findViewById(R.id.act_03_nick);
		TextView usn = register.findViewById(R.id.act_03_usn);
		TextView pwd = register.findViewById(R.id.act_03_pwd);

		// A one-character nick breaks the 2 to 15 character rule, and this check is reached before
		// the other fields are looked at.
		nick.setText("豆");
		clickNext(register);
		assertEquals("昵称为2-15个字，只能包含数字、字母、汉字、_与减号", ShadowToast.getTextOfLatestToast());
		nick.setText("豆豆妈");
		usn.setText("not a name");
		clickNext(register);
		assertEquals("输入了不正确的邮件地址或手机号", ShadowToast.getTextOfLatestToast());
		// This name passes the format check, but the password is still empty, so the empty-input
		// toast appears before any server request.
		usn.setText("MOM@example.com");
		clickNext(register);
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());

		pwd.setText("secret2");
		// Clearing earlier toasts makes toast() return only the server's reply.
		ShadowToast.reset();
		clickNext(register);
		assertEquals("该用户名已被注册", toast());
		synchronized (server.store()) {
			assertEquals(1, server.store().users.size());
		}
	}

	@Test
	public void theUsersOwnNickAndPortraitWinOverThePartnerProfile() throws Exception {
		// The Sina uid is also the file name under which the partner portrait is saved locally.
		String uid = server.sina().addAccount("weibo_mom", "微博妈妈").id;
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_sina_login).performClick();
		sinaSignIn("weibo_mom");
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity register;
		synchronized (server.store()) {	// holds the partner's profile back while the user picks
			// While the store is locked, the user types a nick and the register screen receives a
			// 200x200 bitmap as the result of request 333. The partner profile cannot be applied
			// before these choices are made.
			register = Screens.next(10000);
			((TextView) register.findViewById(R.id.act_03_nick)).setText("自己起的");
			((act_03_register) register).onActivityResult(333, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		}
		// The partner portrait file appearing shows the profile load has finished; the user's own
		// nick and picture must still be the ones used.
		until(() -> new File(FileHelper.getLocalPath(uid)).exists());
		// The user's chosen picture is saved as user_head.png, and its bytes are expected to be
		// uploaded unchanged.
		byte[] own = Files.readAllBytes(Paths.get(FileHelper.getLocalPath("user_head.png")));

		((TextView) register.findViewById(R.id.act_03_usn)).setText("13800138000");
		((TextView) register.findViewById(R.id.act_03_pwd)).setText("secret1");
		clickNext(register);
		// Waiting for the next screen makes sure registration has completed before the store is
		// read.
		Screens.next(10000);
		synchronized (server.store()) {
			Store.User u = server.store().userByName("13800138000");
			assertEquals("自己起的", u.nick);
			// The stored portrait is a URL whose last path segment is the key in store.files; for
			// example ".../abc.png" gives "abc.png".
			assertArrayEquals(own, server.store().files.get(u.portrait.substring(u.portrait.lastIndexOf('/') + 1)));
		}
	}

	@Test
	public void invitationsWaitingForTheSinaAccountAreAnsweredInTheWizard() throws Exception {
		String uid = server.sina().account("weibo_mom").id;
		// grandma owns the baby, while aunt sends an invitation with no baby behind it.
		String grandma = server.addUser("grandma@example.com", "外婆", "secret1");
		String aunt = server.addUser("aunt@example.com", "阿姨", "secret1");
		String baby = addBaby(grandma, "豆豆");
		synchronized (server.store()) {
			server.store().invitations.add(new Store.Invitation(grandma, "sina", uid, "微博妈妈"));
			server.store().invitations.add(new Store.Invitation(aunt, "sina", uid, "微博妈妈"));
			// This third invitation targets a different QQ account, so the wizard must list only
			// the two Sina invitations.
			server.store().invitations.add(new Store.Invitation(aunt, "qq", "SOMEONE ELSE", ""));
		}

		Activity register = registerScreen("sina", "weibo_mom");
		until(() -> text(register, R.id.act_03_nick).length() > 0);
		((TextView) register.findViewById(R.id.act_03_usn)).setText("mom@example.com");
		((TextView) register.findViewById(R.id.act_03_pwd)).setText("secret1");
		((CheckBox) register.findViewById(R.id.act_03_check_promote)).setChecked(true);
		clickNext(register);
		// Because invitations are waiting for the Sina account, registration opens the invitation
		// wizard instead of the create-baby screen.
		Activity wizard = Screens.next(10000);
		assertEquals("收到的亲友邀请", text(wizard, R.id.navigator_title));
		until(() -> server.sina().posts().size() == 1);
		assertEquals(PROMOTION, server.sina().posts().get(0).text);

		ListView list = wizard.findViewById(R.id.act_03_invitation);
		until(() -> rows(list).size() == 2);
		View first = rows(list).get(0);
		assertEquals("外婆", ((TextView) first.findViewById(R.id.item_received_invitation_nick)).getText().toString());
		first.findViewById(R.id.item_received_invitation_accept).performClick();
		// The status text is checked only while it is visible, so this waits for the server's
		// answer to reach the row.
		until(() -> "已接受".equals(status(rows(list).get(0))));
		rows(list).get(1).findViewById(R.id.item_received_invitation_ignore).performClick();
		until(() -> "已忽略".equals(status(rows(list).get(1))));
		synchronized (server.store()) {
			// Accepting grandma's invitation made the new user a member of her baby with
			// permission 2 and relation "亲友".
			Store.Membership m = server.store().membership(server.store().userByName("mom@example.com").id, baby);
			assertEquals(2, m.permission);
			assertEquals("亲友", m.relation);
		}

		// Leaving the wizard continues to the create-baby screen.
		wizard.findViewById(R.id.navigator_button_right).performClick();
		assertEquals(act_04_create_baby.class, Screens.next(10000).getClass());
	}

	/** Signs in with the partner from the login screen; a new account leads to registration. */
	private Activity registerScreen(String partner, String account) throws Exception {
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		// Any partner other than "qq" signs in through Sina.
		if ("qq".equals(partner)) {
			login.findViewById(R.id.act_02_qq_login).performClick();
			qqSignIn(account);
		} else {
			login.findViewById(R.id.act_02_sina_login).performClick();
			sinaSignIn(account);
		}
		// Only a partner account with no registered user leads here; any other screen fails the
		// assertion.
		Activity register = Screens.next(10000);
		assertEquals(act_03_register.class, register.getClass());
		return register;
	}

	private static void clickNext(Activity register) {
		register.findViewById(R.id.navigator_button_right).performClick();
	}

	/**
	 * Adds a baby straight to the store, with its owner holding a membership of permission 0 and
	 * relation "外婆".
	 */
	private String addBaby(String ownerId, String nick) {
		synchronized (server.store()) {
			Store.Baby b = new Store.Baby();
			b.id = server.store().newBabyId();
			b.nick = nick;
			b.birth = new Date();
			b.ownerId = ownerId;
			server.store().babies.put(b.id, b);
			Store.Membership m = new Store.Membership();
			m.userId = ownerId;
			m.babyId = b.id;
			m.permission = 0;
			m.relation = "外婆";
			server.store().memberships.add(m);
			return b.id;
		}
	}

	/** The list's item rows, laid out as on the screen. */
	private static List<View> rows(ListView list) {
		// ListView creates its child rows only during layout, so it is measured and laid out at
		// 480x800 first. Only rows that fit on that screen are returned.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<>();
		// Only children that contain the nick view count as invitation rows; any other child is
		// skipped.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.item_received_invitation_nick) != null)
				rows.add(list.getChildAt(i));
		return rows;
	}

	private static String status(View row) {
		TextView status = row.findViewById(R.id.item_received_invitation_status);
		// A hidden status reads as "", so waits that compare the status hold until the status is
		// shown.
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
	}
}
