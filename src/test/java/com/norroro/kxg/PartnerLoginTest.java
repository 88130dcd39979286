/*
 * Tests logging in with QQ and Sina Weibo accounts from the login and forgotten-password screens,
 * binding QQ in settings, and the rules that decide whether a partner session is valid. A partner
 * account unknown to the server leads to registration, titled with the partner's name. After bind
 * writes that account's id into a server user, the same button leads to personal settings. The
 * shared _Runtime.User carries the partner ids, tokens, expiries and session fields between calls,
 * so the tests set those fields or assert on them directly.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util._Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartnerLoginTest extends PartnerTestBase {

	@Test
	public void qqLoginLeadsANewAccountToRegistrationAndABoundOneHome() throws Exception {
		// The first tap is backed out of without signing in, which must give the toast saying the
		// QQ platform could not be reached.
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_qq_login).performClick();
		Screens.next(10000).onBackPressed();
		assertEquals("无法连接腾讯QQ平台", toast());

		login.findViewById(R.id.act_02_qq_login).performClick();
		// An account the server has not seen leads to registration, and the runtime user already
		// holds the id the QQ server gave that account.
		qqSignIn("10001");
		Activity register = Screens.next(10000);
		assertEquals(act_03_register.class, register.getClass());
		assertEquals("腾讯QQ用户", text(register, R.id.navigator_title));
		assertEquals(server.qq().account("10001").id, _Runtime.User.QQUID);

		// The user is bound to the id kept from the first sign-in, and the next tap needs no
		// second sign-in before it reaches personal settings.
		bind(server.addUser("mom@example.com", "妈妈", "secret1"), "qq", _Runtime.User.QQUID);
		login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_qq_login).performClick();
		assertEquals(act_07_personal_setting.class, Screens.next(10000).getClass());
		assertEquals("mom@example.com", _Runtime.User.UserName);
	}

	@Test
	public void sinaLoginLeadsANewAccountToRegistrationAndABoundOneHome() throws Exception {
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_sina_login).performClick();
		sinaSignIn("weibo_mom");
		Activity register = Screens.next(10000);
		assertEquals(act_03_register.class, register.getClass());
		assertEquals("新浪微博用户", text(register, R.id.navigator_title));

		bind(server.addUser("mom@example.com", "妈妈", "secret1"), "sina", server.sina().account("weibo_mom").id);
		login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_sina_login).performClick();
		assertEquals(act_07_personal_setting.class, Screens.next(10000).getClass());
		assertEquals("mom@example.com", _Runtime.User.UserName);
	}

	@Test
	public void partnerButtonsOnForgotPasswordLogInOnlyARegisteredAccount() throws Exception {
		// Only Sina is bound, so a QQ sign-in from this screen gets the no-such-user toast instead
		// of registration, while Sina logs in and finishes this screen.
		bind(server.addUser("mom@example.com", "妈妈", "secret1"), "sina", server.sina().account("weibo_mom").id);
		Activity forgot = Robolectric.buildActivity(act_02_forget_password.class).setup().get();

		forgot.findViewById(R.id.act_02_qq_login).performClick();
		qqSignIn("10001");
		assertEquals("对不起，没有这个用户", toast());

		forgot.findViewById(R.id.act_02_sina_login).performClick();
		sinaSignIn("weibo_mom");
		assertEquals(act_07_personal_setting.class, Screens.next(10000).getClass());
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void bindingQQInSettingsReachesTheServerAndAnotherDevice() throws Exception {
		String id = server.addUser("mom@example.com", "妈妈", "secret1");
		Activity settings = login("mom@example.com", "secret1");
		assertEquals("未绑定", text(settings, R.id.act_07_bind_qq_status));
		settings.findViewById(R.id.act_07_qq_line).performClick();
		qqSignIn("10001");
		// Binding completes in the background, so the wait lasts until the QQ status shows as
		// bound.
		until(() -> "已绑定".equals(text(settings, R.id.act_07_bind_qq_status)));

		// After a restart the splash screen leads on by itself, and the server must hold the QQ id
		// as the first item of the user's "qq" entry.
		restartProcess();
		Robolectric.buildActivity(act_01_splash.class).setup();
		Activity again = Screens.next(10000);
		String openId = server.qq().account("10001").id;
		synchronized (server.store()) {
			assertEquals(openId, server.store().users.get(id).partners.get("qq")[0]);
		}

		// another device: "change user" wipes the local data, then the password login
		again.findViewById(R.id.act_07_change_user).performClick();
		Screens.next(10000);
		// The first screen after "change user" is passed over, and the second one is the login
		// screen used below.
		Activity login = Screens.next(10000);
		((android.widget.EditText) login.findViewById(R.id.act_02_usn)).setText("mom@example.com");
		((android.widget.EditText) login.findViewById(R.id.act_02_pwd)).setText("secret1");
		login.findViewById(R.id.act_02_login_button).performClick();
		Activity elsewhere = Screens.next(10000);
		// On this fresh login the statuses and QQUID come from the server's data, because the
		// local data was wiped.
		assertEquals("已绑定", text(elsewhere, R.id.act_07_bind_qq_status));
		assertEquals("未绑定", text(elsewhere, R.id.act_07_bind_sina_status));
		assertEquals(openId, _Runtime.User.QQUID);
	}

	@Test
	public void parlgnFindsTheUserBoundToThePartnerAccount() throws Exception {
		String mom = server.addUser("mom@example.com", "妈妈", "secret1");
		String dad = server.addUser("dad@example.com", "爸爸", "secret2");
		bind(mom, "qq", "OPENID1");
		Robolectric.buildActivity(act_02_login.class).setup();
		_Runtime.User.QQUID = "OPENID1";
		_Runtime.User.QQToken = "T";
		// The expiry is a count of seconds, set well past the current time in seconds, which the
		// validity checks below compare against.
		_Runtime.User.QQExpire = "2000000000";

		// Logging in with the bound QQ id answers is_registed "true" and fills the user name, the
		// md5 of the password, the user id and a session id. With no Sina binding, Sina answers
		// "false".
		assertEquals("true", _Runtime.User.PartnerLogin("qq").ReceiveJSON.optString("is_registed"));
		assertEquals("mom@example.com", _Runtime.User.UserName);
		assertEquals(backend.Store.md5("secret1"), _Runtime.User.Password);
		assertEquals(mom, _Runtime.User.UserID);
		assertTrue(_Runtime.User.SessionID.length() > 0);
		assertEquals("false", _Runtime.User.PartnerLogin("sina").ReceiveJSON.optString("is_registed"));

		// a password login carrying the QQ session moves the binding to that user
		_Runtime.User.UserName = "dad@example.com";
		_Runtime.User.Password = backend.Store.md5("secret2");
		// Authenticating with the second user's password happens while the QQ fields are still set
		// from the first user.
		assertTrue(_Runtime.User.Authenticate(false).isSuccess);
		// The QQ login now returns the second user, and the first user's partners no longer
		// contain "qq".
		assertEquals(dad, _Runtime.User.PartnerLogin("qq").ReceiveJSON.optString("user_id"));
		synchronized (server.store()) {
			assertFalse(server.store().users.get(mom).partners.containsKey("qq"));
		}
	}

	@Test
	public void partnerSessionsAreValidOnlyWithIdTokenAndAFutureExpiry() throws Exception {
		// Grants three days plus 600 seconds, that is 259200 + 600, so the expiry kept from the
		// sign-in lands 600 seconds, less the time spent, after now.
		server.qq().setTokenLifetime(3 * 24 * 3600 + 600);
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		login.findViewById(R.id.act_02_qq_login).performClick();
		qqSignIn("10001");
		// Waiting for a started activity means the login has finished handling the QQ reply before
		// the expiry is read.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		long now = System.currentTimeMillis() / 1000;
		long left = Long.parseLong(_Runtime.User.QQExpire) - now;
		assertTrue("QQ keeps its token three days less than granted", left > 500 && left <= 600);
		assertTrue(TencentQQ.getInstance().isSessionValid());

		_Runtime.User.SinaUID = "1800000001";
		_Runtime.User.SinaToken = "T";
		_Runtime.User.SinaExpire = String.valueOf(now + 60);
		assertTrue(SinaWeibo.isValid());

		// An expiry in the past, or one that does not parse as a number, makes the session
		// invalid.
		_Runtime.User.SinaExpire = String.valueOf(now - 1);
		_Runtime.User.QQExpire = "not a time";
		assertFalse(SinaWeibo.isValid());
		assertFalse(TencentQQ.getInstance().isSessionValid());

		// Even with an expiry in the future, an empty token for Sina or an empty id for QQ makes
		// the session invalid.
		_Runtime.User.SinaExpire = String.valueOf(now + 60);
		_Runtime.User.SinaToken = "";
		_Runtime.User.QQExpire = String.valueOf(now + 60);
		_Runtime.User.QQUID = "";
		assertFalse(SinaWeibo.isValid());
		assertFalse(TencentQQ.getInstance().isSessionValid());
	}
}
