package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.norroro.kxg.util._Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

	@Test
	public void loginWithPasswordOpensPersonalSettings() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity next = login("mom@example.com", "secret1");
		assertEquals(act_07_personal_setting.class, next.getClass());
		assertTrue(_Runtime.User.SessionID.length() > 0);
	}

	@Test
	public void loginChecksInputBeforeAskingTheServer() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		EditText usn = login.findViewById(R.id.act_02_usn);
		EditText pwd = login.findViewById(R.id.act_02_pwd);

		usn.setText("");
		login.findViewById(R.id.act_02_login_button).performClick();
		String empty = ShadowToast.getTextOfLatestToast();
		usn.setText("not a name");
		login.findViewById(R.id.act_02_login_button).performClick();
		String malformed = ShadowToast.getTextOfLatestToast();
		usn.setText("mom@example.com");
		pwd.setText("");
		login.findViewById(R.id.act_02_login_button).performClick();
		String noPassword = ShadowToast.getTextOfLatestToast();
		assertEquals("输入不能为空", empty);
		assertEquals("输入了不正确的邮件地址或手机号", malformed);
		assertEquals("输入不能为空", noPassword);

		pwd.setText("wrong");
		ShadowToast.reset();
		login.findViewById(R.id.act_02_login_button).performClick();
		assertEquals("用户名或密码错误", toast());
	}

	@Test
	public void splashLogsStoredUserInAgain() throws Exception {
		server.addUser("mom@example.com", "妈妈", "secret1");
		login("mom@example.com", "secret1");
		restartProcess();

		Robolectric.buildActivity(act_01_splash.class).setup();
		assertEquals(act_07_personal_setting.class, Screens.next(10000).getClass());

		restartProcess();
		server.store().users.values().iterator().next().passwordMd5 = "changed elsewhere";
		Robolectric.buildActivity(act_01_splash.class).setup();
		assertEquals(act_02_login.class, Screens.next(10000).getClass());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
	}
}
