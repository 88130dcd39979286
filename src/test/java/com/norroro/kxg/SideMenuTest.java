/*
 * Checks the two side menus. The right-hand friends menu lists a baby's members with their
 * relation and badge, opens a member's profile or the invite screen, and shows the same members to
 * a visitor coming from search. The left-hand system menu lists the user's babies from the cache
 * with "新" marks from the message counters and opens every other screen. A member who left,
 * removed by a raw request sent as their other phone, is reported to the owner's next sync only
 * once. The helpers read rows back out of the menus and send raw JSON requests to the stub server.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.util._Runtime;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.BabyCodes;
import backend.Store;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends BabyTestBase {

	@Test
	public void friendsMenuListsTheMembersWithRelationAndBadge() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "大伟");
		String aunt = user("aunt", "王芳");
		// The guest has no link to the baby and is used later as the visitor.
		user("guest", "路人");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		// Member levels 1 and 2 give dad the "家  人" badge and the aunt no badge, while the owner
		// shows "管理员".
		BabyCodes.addMember(server, baby.id, dad, 1, "爸爸");
		BabyCodes.addMember(server, baby.id, aunt, 2, "阿姨");

		Activity home = home("mom", "小宝");
		home.findViewById(R.id.navigator_button_right).performClick();
		// The title counts all three members, the owner included.
		until(() -> "小宝的亲友团 (3)".equals(text(home, R.id.friends_menu_title)));
		assertEquals("妈妈 妈妈 管理员", member(home, "妈妈"));
		assertEquals("大伟 爸爸 家  人", member(home, "大伟"));
		assertEquals("王芳 阿姨", member(home, "王芳"));

		// Tapping a member starts the profile screen, and the Friend it carries under "user" is
		// that member.
		tapRow(home.findViewById(R.id.friends_menu_list), textView(home, R.id.item_friend_nick, "王芳"));
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(act_17_user_profile.class.getName(), profile.getComponent().getClassName());
		assertEquals(aunt, ((Friend) profile.getParcelableExtra("user")).UserID);
		home.findViewById(R.id.friends_menu_invite).performClick();
		assertEquals(act_05_invite.class, Screens.next(10000).getClass());

		// a visitor sees the same members on the baby's profile
		restartProcess();
		// The guest's login leads to the screen whose left button opens the system menu.
		Activity settings = login("guest@example.com", PASSWORD);
		settings.findViewById(R.id.navigator_button_left).performClick();
		settings.findViewById(R.id.system_menu_btn_more).performClick();
		Activity more = Screens.next(10000);
		more.findViewById(R.id.act_08_search_line).performClick();
		Activity search = Screens.next(10000);
		((TextView) search.findViewById(R.id.act_08_search_text)).setText("小宝");
		search.findViewById(R.id.act_08_search_button).performClick();
		until(() -> textView(search, R.id.item_search_baby_nick, "小宝") != null);
		tapRow(search.findViewById(R.id.act_08_search_list), textView(search, R.id.item_search_baby_nick, "小宝"));
		Activity babyProfile = Screens.next(10000);
		babyProfile.findViewById(R.id.navigator_button_right).performClick();
		// The visitor's view of the members gives the same count and badges as the owner's menu.
		until(() -> "小宝的亲友团 (3)".equals(text(babyProfile, R.id.friends_menu_title)));
		assertEquals("大伟 爸爸 家  人", member(babyProfile, "大伟"));
	}

	@Test
	public void systemMenuOpensMyBabiesAndEveryScreenWithItsMarks() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "大伟");
		Store.Baby small = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		Store.Baby joy = BabyCodes.addBaby(server, mom, "乐乐", "妈妈");
		Store.Baby bean = BabyCodes.addBaby(server, dad, "豆豆", "爸爸");
		Store.Baby edited = BabyCodes.addBaby(server, dad, "果果", "爸爸");
		BabyCodes.addMember(server, bean.id, mom, 2, "阿姨");
		// Mom is level 2 on 豆豆 and level 1 on 果果; the menu then lists 果果 beside her own babies but
		// not 豆豆.
		BabyCodes.addMember(server, edited.id, mom, 1, "阿姨");

		Activity settings = login("mom@example.com", PASSWORD);
		// shown again while its first fetch runs, the menu lists each baby once
		for (int i = 0; i < 3; i++)
			settings.findViewById(R.id.navigator_button_left).performClick();
		// The refresh indicator hides once the first fetch ends; the queued tasks are then drained
		// so the list is final.
		until(() -> !settings.findViewById(R.id.system_menu_mybabies_refresh).isShown());
		finishBackgroundWork();
		// Opening the menu three times while its fetch was running still lists each baby once.
		assertEquals("乐乐 小宝 果果", babies(settings));
		tapBaby(settings, "小宝");
		Activity home = Screens.next(10000);
		assertEquals("小宝", title(home));

		// the menu of the next screen comes from the cache, with the marks the message counters give
		BabyCodes.addBaby(server, mom, "新宝", "妈妈");
		// The timer is stopped so that a poll cannot overwrite the counters set by hand just
		// below.
		_Runtime.MSG.cancelTimer();
		_Runtime.MSG.MyBabyMessage.add(joy.id);
		_Runtime.MSG.FollowBabyMessage.add(bean.id);
		_Runtime.MSG.SystemMessageCount = 1;
		home.findViewById(R.id.navigator_button_left).performClick();
		assertEquals("乐乐 小宝 果果", babies(home));
		assertEquals("新", mark(home, R.id.system_menu_follow_noti));
		assertEquals("新", mark(home, R.id.system_menu_notify_noti));
		// Only 乐乐, which the counters flag, gets the "新" mark; 小宝 gets none.
		assertEquals("新", mark((View) textView(home, R.id.baby_list_on_menu_nick, "乐乐").getParent(), R.id.baby_list_on_menu_noti));
		assertNull(mark((View) textView(home, R.id.baby_list_on_menu_nick, "小宝").getParent(), R.id.baby_list_on_menu_noti));

		int[] entries = { R.id.system_menu_btn_create, R.id.system_menu_btn_follow, R.id.system_menu_btn_invite,
				R.id.system_menu_btn_notify, R.id.system_menu_btn_config, R.id.system_menu_btn_more };
		Class<?>[] screens = { act_04_create_baby.class, act_16_baby_list.class, act_05_invite.class,
				act_09_message.class, act_07_personal_setting.class, act_08_more_option.class };
		// Each menu entry starts its screen; the intent is read from the application, since the
		// screens are started from the menu.
		for (int i = 0; i < entries.length; i++) {
			home.findViewById(entries[i]).performClick();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// Home is finishing after the entries are tapped.
		assertTrue(home.isFinishing());
	}

	@Test
	public void friendsListReportsMembersWhoLeftSinceTheLastSyncOnce() throws Exception {
		String mom = user("mom", "妈妈");
		String aunt = user("aunt", "王芳");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, baby.id, aunt, 2, "阿姨");
		Activity home = home("mom", "小宝");
		home.findViewById(R.id.navigator_button_right).performClick();
		until(() -> "小宝的亲友团 (2)".equals(text(home, R.id.friends_menu_title)));

		// aunt leaves on her phone; mom's next menu starts from her cache and drops aunt
		assertEquals("succes", onAnotherPhone("aunt", "delfrd", "from_user_id", aunt, "to_baby_id", baby.id));
		home.findViewById(R.id.navigator_button_left).performClick();
		tapBaby(home, "小宝");
		Activity again = Screens.next(10000);
		again.findViewById(R.id.navigator_button_right).performClick();
		// The menu first shows the two members cached earlier, then drops to one once the sync
		// reports the removal.
		assertEquals("小宝的亲友团 (2)", text(again, R.id.friends_menu_title));
		until(() -> "小宝的亲友团 (1)".equals(text(again, R.id.friends_menu_title)));
		assertNull(textView(again, R.id.item_friend_nick, "王芳"));

		// told once: the next sync has no removal, and a visitor's full list has none
		JSONArray next = request(() -> Friend.GetFriendsList(new ArrayList<>(), baby.id, 0)).ReceiveJSON.getJSONArray("friends");
		assertEquals(1, next.length());
		assertEquals("false", next.getJSONObject(0).getString("is_delete"));
		// With 3 in place of 0, the list also holds only the owner and no removal.
		assertEquals(1, request(() -> Friend.GetFriendsList(new ArrayList<>(), baby.id, 3)).ReceiveJSON
				.getJSONArray("friends").length());
	}

	// ---- helpers ----

	/** Nick, relation and badge of a member's row in the friends menu. */
	private static String member(Activity screen, String nick) {
		// The row is the nick view's grandparent, which holds the relation and badge views.
		View row = (View) textView(screen, R.id.item_friend_nick, nick).getParent().getParent();
		TextView badge = row.findViewById(R.id.item_friend_permission);
		// The badge is added only when it is shown, so a member without a badge ends after the
		// relation, e.g. "王芳 阿姨".
		return nick + " " + ((TextView) row.findViewById(R.id.item_friend_relation)).getText()
				+ (badge.isShown() ? " " + badge.getText() : "");
	}

	/** The babies the system menu lists under "my babies". */
	private static String babies(Activity screen) {
		StringBuilder out = new StringBuilder();
		// Only visible nick views count, so rows hidden in the placeholder are left out; the nicks
		// are joined by single spaces.
		for (View v : views(screen.findViewById(R.id.system_menu_mybabies_placeholder)))
			if (v.getId() == R.id.baby_list_on_menu_nick && v.isShown())
				out.append(out.length() > 0 ? " " : "").append(((TextView) v).getText());
		return out.toString();
	}

	private static void tapBaby(Activity screen, String nick) {
		View row = textView(screen, R.id.baby_list_on_menu_nick, nick);
		assertNotNull(nick, row);
		// The climb stops at the nearest ancestor with a click listener, which is the view that
		// handles a tap on the row.
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		row.performClick();
	}

	/** The text of a "新" mark, or null when it is not shown. */
	private static String mark(View in, int id) {
		View noti = in.findViewById(id);
		// The first visible TextView under the mark view gives its text; when none is shown the
		// result is null.
		for (View v : views(noti))
			if (v instanceof TextView && v.isShown())
				return ((TextView) v).getText().toString();
		return null;
	}

	private static String mark(Activity screen, int id) {
		return mark(screen.getWindow().getDecorView(), id);
	}

	/** Sends the request as the user's other phone would (signing in first); returns the receive code. */
	private String onAnotherPhone(String name, String code, String... params) throws Exception {
		// The login sends the password as Store.md5 of PASSWORD, the form the server keeps, and
		// asks for a new session with renew_only "false".
		JsonObject login = post("usrlgn", "", "", "user_name", name + "@example.com", "password", Store.md5(PASSWORD),
				"renew_only", "false");
		// The user id and session id from that login sign the request, as the member's own phone
		// would.
		return post(code, login.get("user_id").getAsString(), login.get("session_id").getAsString(), params)
				.get("receive_code").getAsString();
	}

	/**
	 * Posts one JSON request straight to the stub server, bypassing the app, and returns the
	 * parsed JSON reply.
	 */
	private JsonObject post(String code, String userId, String sessionId, String... params) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("send_code", code);
		body.addProperty("user_id", userId);
		body.addProperty("session_id", sessionId);
		// An empty last_sync_date is always sent with the request.
		body.addProperty("last_sync_date", "");
		// The params are taken as name/value pairs; an odd last name without a value is ignored.
		for (int i = 0; i + 1 < params.length; i += 2)
			body.addProperty(params[i], params[i + 1]);
		HttpURLConnection http = (HttpURLConnection) new URL(server.url()).openConnection();
		http.setDoOutput(true);
		// The body is written as UTF-8 and closed before the reply is read, so the whole request
		// is sent first.
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return JsonParser.parseString(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject();
	}
}
