/*
 * Robolectric tests of the account screens against the test server: password reset by mail,
 * password change and its checks, and switching user. Each test seeds a user on the server and
 * drives the screens by clicking their views. Results are read from toasts, from whether a screen
 * is finishing, and from the server's store and sent mails.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.norroro.kxg.util._Runtime;

import java.io.File;

import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

	@Test
	public void forgottenPasswordIsMailedAndLogsIn() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		// The help link on the login screen leads to the forgotten-password screen.
		login.findViewById(R.id.act_02_help).performClick();
		Activity forget = Screens.next(10000);
		assertEquals(act_02_forget_password.class, forget.getClass());
		EditText usn = forget.findViewById(R.id.act_02_usn_2);

		// An address with no account: the screen shows a notice and stays open.
		usn.setText("dad@example.com");
		forget.findViewById(R.id.act_02_reset_button).performClick();
		assertEquals("对不起，没有这个用户", toast());
		assertFalse(forget.isFinishing());

		// Cleared so that the next toast read gets the new message, not the old one.
		ShadowToast.reset();
		usn.setText("mom@example.com");
		forget.findViewById(R.id.act_02_reset_button).performClick();
		assertEquals("重置的密码已发送给您，请注意查收", toast());
		assertTrue(forget.isFinishing());
		assertEquals(1, server.sentMails().size());
		// Going by the asserts here, each sent mail is an array whose first element is the
		// recipient and whose third is the body.
		String[] mail = server.sentMails().get(0);
		assertEquals("mom@example.com", mail[0]);
		// Captures the run of word characters after the new-password label, up to the comma. The
		// whole body is replaced by that group, leaving only the password.
		String newPassword = mail[2].replaceAll(".*新密码是：(\\w+)，.*", "$1");
		assertEquals(act_07_personal_setting.class, login("mom@example.com", newPassword).getClass());
	}

	@Test
	public void changedPasswordIsTheOnlyOneThatLogsIn() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity change = openChangePassword(login("mom@example.com", "secret1"));

		submitPasswords(change, "secret1", "secret2", "secret2");
		assertEquals("密码更改成功", toast());
		assertTrue(change.isFinishing());

		// After a restart the splash goes straight to settings, so the saved session survives the
		// password change.
		restartProcess();
		Robolectric.buildActivity(act_01_splash.class).setup();
		assertEquals(act_07_personal_setting.class, Screens.next(10000).getClass());
		ShadowToast.reset();
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		((EditText) login.findViewById(R.id.act_02_pwd)).setText("secret1");
		// Only the password is typed here, and the old one must now be refused.
		login.findViewById(R.id.act_02_login_button).performClick();
		assertEquals("用户名或密码错误", toast());
		assertEquals(act_07_personal_setting.class, login("mom@example.com", "secret2").getClass());
	}

	@Test
	public void passwordChangeChecksItsFields() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity change = openChangePassword(login("mom@example.com", "secret1"));

		// Each empty field is caught by the screen itself, and answer reads the toast shown right
		// after the tap.
		assertEquals("输入不能为空", answer(change, "", "secret2", "secret2"));
		assertEquals("输入不能为空", answer(change, "secret1", "", "secret2"));
		assertEquals("输入不能为空", answer(change, "secret1", "secret2", ""));
		assertEquals("两次输入的新密码不一致", answer(change, "secret1", "secret2", "secret3"));

		ShadowToast.reset();
		// A wrong old password is caught by the server. The screen stays open and the stored hash
		// still matches the first password.
		submitPasswords(change, "wrong", "secret2", "secret2");
		assertEquals("原密码错误", toast());
		assertFalse(change.isFinishing());
		Store.User mom = server.store().userByName("mom@example.com");
		assertEquals(Store.md5("secret1"), mom.passwordMd5);
	}

	@Test
	public void switchingUserForgetsTheAccountAndLeadsToLogin() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity settings = login("mom@example.com", "secret1");
		// The local cache directory exists while a user is signed in and is removed when the user
		// switches.
		File cache = new File(_Runtime.LocalCachePath);
		assertTrue(cache.isDirectory());

		settings.findViewById(R.id.act_07_change_user).performClick();
		assertTrue(settings.isFinishing());
		assertFalse(cache.exists());
		// Switching goes through the splash before reaching the login screen, which then shows an
		// empty user name field.
		Activity splash = Screens.next(10000);
		assertEquals(act_01_splash.class, splash.getClass());
		Activity login = Screens.next(10000);
		assertEquals(act_02_login.class, login.getClass());
		assertEquals("", ((EditText) login.findViewById(R.id.act_02_usn)).getText().toString());
	}

	private static Activity openChangePassword(Activity settings) throws Exception {
		settings.findViewById(R.id.act_07_password_line).performClick();
		Activity change = Screens.next(10000);
		assertEquals(act_07_change_password.class, change.getClass());
		return change;
	}

	/** The message the screen shows at once for these entries, before asking the server. */
	private static String answer(Activity change, String old, String now, String repeat) {
		ShadowToast.reset();
		submitPasswords(change, old, now, repeat);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void submitPasswords(Activity change, String old, String now, String repeat) {
		((EditText) change.findViewById(R.id.act_07_old_pwd)).setText(old);
		((EditText) change.findViewById(R.id.act_07_new_pwd)).setText(now);
		((EditText) change.findViewById(R.id.act_07_new_pwd_2)).setText(repeat);
		// The right navigator button submits the three fields.
		change.findViewById(R.id.navigator_button_right).performClick();
	}
}
