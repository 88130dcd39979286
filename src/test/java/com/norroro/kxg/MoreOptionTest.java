/*
 * Robolectric tests for the screen reached from personal settings through the navigator's right
 * button, run against the test server. They cover the version check and APK download, clearing the
 * image cache, the website row, user and baby search, feedback, and the exit prompt on the root
 * screen. Each test first puts state on the server (users, versions, babies, or overridden
 * replies). It then clicks views by id and checks toasts, dialogs, started intents and what the
 * server stored. moreOptions opens the screen for every test, and downloadNewerVersion must run
 * after the app's own check after login has seen version 1.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.SearchResult;
import com.norroro.kxg.ds.SyncState;
import com.norroro.kxg.ds.VersionUpdate;
import com.norroro.kxg.util._Runtime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.google.gson.JsonParser;

import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreOptionTest extends ServerTestBase {

	@Test
	public void versionCheckSaysCurrentWhenTheServerHasNothingNewer() throws Exception {
		// The server offers the same build the screen reports as current, so tapping the version
		// row finds nothing newer.
		server.setVersion(1, "1.0", "", null);
		Activity more = moreOptions();
		assertEquals("当前版本v1.0", ((TextView) more.findViewById(R.id.act_08_current_version)).getText().toString());

		// Clearing old toasts means the toast read after the click comes from the version check
		// and not from the login before it.
		ShadowToast.reset();
		more.findViewById(R.id.act_08_version_line).performClick();
		assertEquals("当前已是最新版本", toast());
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		server.setVersion(1, "1.0", "", null);
		Activity more = moreOptions();
		// A progress of 100 with the dialog dismissed shows the whole 40000-byte download finished
		// before control passed to the installer and the screen finished.
		ProgressDialog progress = downloadNewerVersion(more);
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertTrue(more.isFinishing());
	}

	@Test
	public void clearingTheCacheDeletesCachedImages() throws Exception {
		server.setVersion(1, "1.0", "", null);
		Activity more = moreOptions();
		// A three-byte file written into the image cache folder gives the clear row something it
		// must delete.
		File cached = new File(_Runtime.LocalCachePath, "portrait.png");
		Files.write(cached.toPath(), new byte[] { 1, 2, 3 });

		more.findViewById(R.id.act_08_clear_line).performClick();
		assertEquals("图片缓存清除完毕", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		// Clearing also records a sync state under the "clearcache" key, which must be non-empty
		// afterwards.
		assertFalse(new SyncState("clearcache").getSyncState().isEmpty());
		// the cache folder is still there for a download on the same screen
		downloadNewerVersion(more);
	}

	/** Publishes a newer build once the app's check after login is answered, accepts it on the screen and checks the installer gets it. */
	private ProgressDialog downloadNewerVersion(Activity more) throws Exception {
		// Version 2 is published only after the app's own check has recorded version code 1, so
		// only the row click below can find the newer build.
		until(() -> VersionUpdate.getNewVersion().VersionCode == 1);
		byte[] apk = new byte[40000];
		// The constant fill makes the payload easy to compare byte for byte with the file the
		// install intent points to.
		Arrays.fill(apk, (byte) 7);
		server.setVersion(2, "2.0", "修复了已知问题", apk);

		more.findViewById(R.id.act_08_version_line).performClick();
		// The check runs in the background, and another alert may still be the latest one, so the
		// wait is for an alert with the new-version title.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "检测到新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt's message is the version name, then a line break, then the notes given to
		// setVersion, here "2.0" and the notes text.
		assertEquals("新版本号：2.0\n修复了已知问题", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending work lets the positive button's handler create the
		// progress dialog before it is read as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

		// The install start is taken from the application's shadow, polled until one appears,
		// because the download finishes in the background.
		Intent install = startedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer must receive a file that holds exactly the published bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		return progress;
	}

	@Test
	public void websiteRowOpensTheSite() throws Exception {
		Activity more = moreOptions();
		more.findViewById(R.id.act_08_website_line).performClick();
		// The website row starts a VIEW intent from this screen, whose data string is the site
		// address.
		Intent site = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.babyapp.example", site.getDataString());
	}

	@Test
	public void searchListsUsersAndBabiesAndOpensTheirProfiles() throws Exception {
		// moreOptions later adds the logged-in user, whose nick also contains the key, so with the
		// baby the search should find three rows, while the second user added here has a nick
		// without the key.
		String dad = server.addUser("dad@example.com", "小明爸爸", "secret2");
		server.addUser("aunt@example.com", "王芳", "secret3");
		String baby = addBaby("小明", dad);
		Activity more = moreOptions();
		more.findViewById(R.id.act_08_search_line).performClick();
		Activity search = Screens.next(10000);
		EditText key = search.findViewById(R.id.act_08_search_text);
		ListView list = search.findViewById(R.id.act_08_search_list);

		// An empty key is refused with a toast before anything is sent.
		search.findViewById(R.id.act_08_search_button).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());

		key.setText("小明");
		search.findViewById(R.id.act_08_search_button).performClick();
		// The adapter's count includes footer views, so they are subtracted to count only result
		// rows, and the wait lasts until exactly three are listed.
		until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 3);
		String shown = Screens.describe(search);
		// The baby row is matched as a whole line of text equal to the key, so the user nicks that
		// merely contain it cannot satisfy this check.
		assertTrue(shown, shown.contains("小明妈妈") && shown.contains("小明爸爸") && shown.contains("[text] 小明\n"));
		assertFalse(shown.contains("王芳"));

		// A user row opens the user profile with a Friend under "user", and a baby row opens the
		// baby profile with a Baby under "baby".
		clickRow(list, "小明爸爸");
		Intent user = shadowOf(search).getNextStartedActivity();
		assertEquals(act_17_user_profile.class.getName(), user.getComponent().getClassName());
		assertEquals(dad, ((Friend) user.getParcelableExtra("user")).UserID);
		clickRow(list, "小明");
		Intent profile = shadowOf(search).getNextStartedActivity();
		assertEquals(act_12_baby_profile.class.getName(), profile.getComponent().getClassName());
		assertEquals(baby, ((Baby) profile.getParcelableExtra("baby")).BabyID);

		// a result of a type the app does not know is left out of the list
		server.on("search", (req, out) -> out.add("results", JsonParser.parseString("[{\"type\":\"7\"},"
				+ "{\"type\":\"0\",\"user_id\":\"" + dad + "\",\"user_nick\":\"小明爸爸\"}]").getAsJsonArray()));
		// The next search gets the overridden reply: the entry of type "7" is dropped, and only
		// the user entry becomes a row.
		search.findViewById(R.id.act_08_search_button).performClick();
		until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
		assertTrue(Screens.describe(search).contains("[text] 小明爸爸\n"));
	}

	@Test
	public void feedbackIsCheckedThenStoredByTheServer() throws Exception {
		Activity more = moreOptions();
		more.findViewById(R.id.act_08_suggest_line).performClick();
		Activity suggest = Screens.next(10000);
		EditText text = suggest.findViewById(R.id.act_08_suggest_text);

		// Whitespace alone counts as empty, so both refusals are read before the asserts and the
		// server's list of suggestions stays empty.
		text.setText("  ");
		suggest.findViewById(R.id.navigator_button_right).performClick();
		String empty = ShadowToast.getTextOfLatestToast();
		text.setText("好".repeat(141));
		suggest.findViewById(R.id.navigator_button_right).performClick();
		String tooLong = ShadowToast.getTextOfLatestToast();
		assertEquals("输入不能为空", empty);
		assertEquals("超过了140个最长字符限制", tooLong);
		assertTrue(server.suggestions().isEmpty());

		// Exactly 140 characters is accepted while 141 was refused, so the limit includes 140.
		text.setText("好".repeat(140));
		ShadowToast.reset();
		suggest.findViewById(R.id.navigator_button_right).performClick();
		assertEquals("感谢您对开心果的支持与关爱，您的建议是我们成长的动力！", toast());
		assertTrue(suggest.isFinishing());
		assertEquals(1, server.suggestions().size());
		// Each stored suggestion is an array whose first item is the sender's user id and whose
		// second item is the text.
		assertEquals(_Runtime.User.UserID, server.suggestions().get(0)[0]);
		assertEquals("好".repeat(140), server.suggestions().get(0)[1]);
	}

	@Test
	public void backOnTheRootScreenAsksBeforeLeaving() throws Exception {
		server.addUser("mom@example.com", "小明妈妈", "secret1");
		Activity settings = login("mom@example.com", "secret1");
		// A user without babies lands on personal settings as the task's root, which is where back
		// asks before leaving.
		assertTrue(settings.isTaskRoot());

		settings.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确实要退出开心果吗？", shadowOf(exit).getMessage().toString());
		// The negative button only closes the dialog, and the settings screen is not finishing
		// afterwards.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(settings.isFinishing());
	}

	/** Logs in as a user without babies (personal settings) and taps "更  多". */
	private Activity moreOptions() throws Exception {
		server.addUser("mom@example.com", "小明妈妈", "secret1");
		Activity settings = login("mom@example.com", "secret1");
		settings.findViewById(R.id.navigator_button_right).performClick();
		return Screens.next(10000);
	}

	/**
	 * Writes a baby and the owner's membership (permission 0, relation given here) straight into
	 * the server's store while holding the store's monitor, as the other direct store writes do,
	 * and returns the new baby's id.
	 */
	private String addBaby(String nick, String ownerId) {
		synchronized (server.store()) {
			Store.Baby b = new Store.Baby();
			b.id = server.store().newBabyId();
			b.nick = nick;
			b.ownerId = ownerId;
			b.birth = new java.util.Date();
			server.store().babies.put(b.id, b);
			Store.Membership m = new Store.Membership();
			m.userId = ownerId;
			m.babyId = b.id;
			m.permission = 0;
			m.relation = "爸爸";
			server.store().memberships.add(m);
			return b.id;
		}
	}

	/**
	 * Walks every adapter position, skips items that are not SearchResult (such as footers), and
	 * compares a user row by UserNick and any other row by BabyNick. It clicks the first match,
	 * and when nothing matches it fails with an AssertionError.
	 */
	private static void clickRow(ListView list, String nick) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof SearchResult) {
				SearchResult r = (SearchResult) item;
				if (nick.equals(r.ResultType == SearchResult.TYPE_USER ? r.theUser.UserNick : r.theBaby.BabyNick)) {
					list.performItemClick(list.getChildAt(i), i, 0);
					return;
				}
			}
		}
		throw new AssertionError("no row " + nick);
	}

	private static Intent startedIntent() throws Exception {
		// The one-element array lets the polling lambda keep the intent it took, and the poll
		// repeats until a start has been recorded.
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}
}
