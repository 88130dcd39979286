/*
 * Helpers for signing in on the partners' screens. qqSignIn takes the next screen, which must be
 * TAuthView, and sinaSignIn takes the latest dialog. Both use find to fill the first EditText with
 * the account and press the button labelled "登录". bind puts a partner entry on a server user while
 * holding the store's monitor.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.tauth.TAuthView;

import org.robolectric.shadows.ShadowDialog;

/** Signing in on the partners' sign-in screens, as a user does. */
public abstract class PartnerTestBase extends ServerTestBase {

	/** Signs in on QQ's sign-in screen, which the app has just opened. */
	protected static void qqSignIn(String account) throws Exception {
		Activity auth = Screens.next(10000);
		assertEquals(TAuthView.class, auth.getClass());
		// The decor view is searched so that fields in any part of the auth screen's window are
		// found.
		signIn(auth.getWindow().getDecorView(), account);
	}

	/** Signs in on Sina Weibo's sign-in dialog, which the app has just shown. */
	protected static void sinaSignIn(String account) {
		signIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), account);
	}

	private static void signIn(View screen, String account) {
		// Both the field and the button must exist, because find returns null when it finds
		// nothing.
		find(screen, EditText.class, null).setText(account);
		find(screen, Button.class, "登录").performClick();
	}

	/** The first view of that class in the tree (with that text, when text is not null). */
	protected static <T extends View> T find(View root, Class<T> cls, String text) {
		// Checks the root before its children, depth-first in child order, so the earliest match
		// in that order wins. A text filter casts to TextView, so it is only used with TextView
		// classes such as EditText and Button.
		if (cls.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
			return cls.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), cls, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The text of a TextView on the screen. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Binds a partner account to a user, as registering with it does. */
	protected void bind(String userId, String code, String partnerId) {
		synchronized (server.store()) {
			// The entry is an array of the partner id and two empty strings, stored under the
			// partner code ("qq" or "sina"), and it replaces any earlier entry for that code.
			server.store().users.get(userId).partners.put(code, new String[] { partnerId, "", "" });
		}
	}
}
