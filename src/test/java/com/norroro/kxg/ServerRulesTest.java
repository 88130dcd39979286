/*
 * Checks rules the stub server enforces on the app: expired or blank sessions are refused with the
 * timeout note and the app renews them, passwords are accepted only as the app's MD5 hash, and
 * nick search matches substrings regardless of case. Each test seeds users straight into the
 * server's store, works through real screens or the app's own request methods, and then checks
 * both what the app shows and what the server kept.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.norroro.kxg.ds.SearchResult;
import com.norroro.kxg.ds.UserConfig;
import com.norroro.kxg.ds.VersionUpdate;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest extends ServerTestBase {

	@Test
	public void staleOrMissingSessionsGetTimeouAndTheAppRenewsThem() throws Exception {
		String id = server.addUser("mom@example.com", "妈妈", "secret1");
		login("mom@example.com", "secret1");
		Store.User mom = server.store().users.get(id);
		// The message poll renews sessions too; it stays off, and its first run is waited for, so that each
		// renewal here is the one under test.
		_Runtime.MSG.cancelTimer();
		finishBackgroundWork();

		// A blank session id makes the next request fail with the timeout note; the app then
		// renews the session, so afterwards its id matches the one the server holds for the user.
		_Runtime.User.SessionID = "";
		NetworkHelper.ReceiveData missing = VersionUpdate.GetUpdateVersion();
		_Runtime.MSG.cancelTimer();
		assertFalse(missing.isSuccess);
		assertEquals("连接超时，请重试", missing.ReceiveNote);
		assertFalse(_Runtime.User.SessionID.isEmpty());
		assertEquals(mom.sessionId, _Runtime.User.SessionID);

		// With a 300 ms lifetime and a 600 ms sleep, the session the app holds is already expired
		// when the suggestion is sent.
		server.setSessionLifetime(300);
		Thread.sleep(600);
		String stale = _Runtime.User.SessionID;
		Activity suggest = Robolectric.buildActivity(act_08_suggest.class).setup().get();
		((EditText) suggest.findViewById(R.id.act_08_suggest_text)).setText("希望能加上视频");
		ShadowToast.reset();
		suggest.findViewById(R.id.navigator_button_right).performClick();
		// The test waits for the renewal to replace the stale id, because that renewal is what
		// follows the refused send.
		until(() -> !stale.equals(_Runtime.User.SessionID));
		assertEquals("连接超时，请重试", toast());
		// The refused send stored nothing, so a suggestion is only kept once a live session
		// carries it.
		assertTrue(server.suggestions().isEmpty());

		// Another 600 ms lets the renewed session expire as well, so Authenticate(true) has to
		// renew it again before the lifetime goes back to an hour.
		Thread.sleep(600);
		assertTrue(_Runtime.User.Authenticate(true).isSuccess);
		server.setSessionLifetime(60 * 60 * 1000L);
		ShadowToast.reset();
		// The text typed earlier is still in the field, so the second tap resends the same
		// suggestion, and this time the server stores it.
		suggest.findViewById(R.id.navigator_button_right).performClick();
		assertEquals("感谢您对开心果的支持与关爱，您的建议是我们成长的动力！", toast());
		assertEquals(1, server.suggestions().size());
	}

	@Test
	public void passwordsTravelAsTheAppsMd5() throws Exception {
		String id = server.addUser("mom@example.com", "妈妈", "secret1");
		Robolectric.buildActivity(act_02_login.class).setup();
		// The server keeps the app's MD5 of the plain password, so only that hash logs in; the
		// plain text and the hash of another password are both refused.
		assertEquals(server.store().users.get(id).passwordMd5, UserConfig.MD5_Encryption("secret1"));
		_Runtime.User.UserName = "mom@example.com";

		_Runtime.User.Password = "secret1";
		NetworkHelper.ReceiveData plain = _Runtime.User.Authenticate(false);
		_Runtime.User.Password = UserConfig.MD5_Encryption("secret2");
		NetworkHelper.ReceiveData other = _Runtime.User.Authenticate(false);
		assertFalse(plain.isSuccess);
		assertEquals("用户名或密码错误", plain.ReceiveNote);
		assertFalse(other.isSuccess);
		assertEquals("用户名或密码错误", other.ReceiveNote);
		// A failed login leaves no session id behind.
		assertEquals("", _Runtime.User.SessionID);

		_Runtime.User.Password = UserConfig.MD5_Encryption("secret1");
		// The correct hash succeeds and fills in both UserID and the session id the server issued.
		assertTrue(_Runtime.User.Authenticate(false).isSuccess);
		assertEquals(id, _Runtime.User.UserID);
		assertEquals(server.store().users.get(id).sessionId, _Runtime.User.SessionID);
	}

	@Test
	public void searchMatchesPartOfANickInAnyCase() throws Exception {
		server.addUser("mom@example.com", "Lily妈妈", "secret1");
		String dad = server.addUser("dad@example.com", "LILY爸爸", "secret2");
		server.addUser("tom@example.com", "Tom", "secret3");
		// The baby is added under the store's lock because the stub server's request threads use
		// the same store.
		synchronized (server.store()) {
			Store.Baby b = new Store.Baby();
			b.id = server.store().newBabyId();
			b.nick = "lily";
			b.ownerId = dad;
			server.store().babies.put(b.id, b);
		}
		login("mom@example.com", "secret1");

		ArrayList<SearchResult> found = new ArrayList<>();
		// "iLy" matches "Lily妈妈", "LILY爸爸" and "lily" despite their different case; users come
		// before the baby in the results.
		assertTrue(SearchResult.SearchNick(found, "iLy").isSuccess);
		assertEquals(List.of("Lily妈妈", "LILY爸爸", "lily"), nicks(found));
		// The baby owned by dad comes back with permission 3 for mom, who has no link to it.
		assertEquals(3, found.get(2).theBaby.MyPermission);
		// The same list is passed again and holds only the new matches, so each search replaces
		// the earlier results.
		assertTrue(SearchResult.SearchNick(found, "爸").isSuccess);
		assertEquals(List.of("LILY爸爸"), nicks(found));
		// A search that matches nothing still succeeds and leaves the list empty.
		assertTrue(SearchResult.SearchNick(found, "Jerry").isSuccess);
		assertEquals(List.of(), nicks(found));
	}

	/**
	 * Users are named by UserNick and babies by BabyNick, keeping the order of the results.
	 */
	private static List<String> nicks(List<SearchResult> found) {
		List<String> out = new ArrayList<>();
		for (SearchResult r : found)
			out.add(r.ResultType == SearchResult.TYPE_USER ? r.theUser.UserNick : r.theBaby.BabyNick);
		return out;
	}
}
