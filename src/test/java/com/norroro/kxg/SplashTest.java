/*
 * Checks the cold start with no stored user: the splash screen finishes and hands over to login,
 * which shows the user name and password fields, the login and help buttons, and both partner
 * sign-in buttons.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void withoutStoredUserTheSplashLeadsToLogin() throws Exception {
		// No stub server is started here, so this path must not need the network to reach login.
		Activity splash = Robolectric.buildActivity(act_01_splash.class).setup().get();
		Activity login = Screens.next(10000);

		assertEquals(act_02_login.class, login.getClass());
		// The splash screen finishes once login starts, so back does not return to it.
		assertTrue(splash.isFinishing());
		assertNotNull((EditText) login.findViewById(R.id.act_02_usn));
		assertNotNull((EditText) login.findViewById(R.id.act_02_pwd));
		for (int id : new int[] { R.id.act_02_login_button, R.id.act_02_help, R.id.act_02_sina_login, R.id.act_02_qq_login })
			assertTrue(login.findViewById(id).isShown());
	}
}
