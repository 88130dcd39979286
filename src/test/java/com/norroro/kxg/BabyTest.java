/*
 * End-to-end Robolectric tests for babies: creating one with a cropped portrait, editing it,
 * changing its background, listing followed and other users' babies, and pulling a list to
 * refresh. The steps follow a user's taps, with the camera, the crop and result passing supplied
 * by BabyTestBase. Outcomes are checked both on screen and in the server's store. Several tests
 * restart the process to show that what was saved comes back from the server or the device.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norroro.kxg.ctrl.BabyPathList;

import backend.BabyCodes;
import backend.PostCodes;
import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BabyTest extends BabyTestBase {

	@Test
	public void createBabyOpensInviteAndListsItUnderMyBabies() throws Exception {
		String mom = user("mom", "妈妈");
		Activity settings = login("mom@example.com", PASSWORD);
		// The left navigator button opens the system menu, whose create button starts the create
		// screen.
		settings.findViewById(R.id.navigator_button_left).performClick();
		settings.findViewById(R.id.system_menu_btn_create).performClick();
		Activity create = Screens.next(10000);
		assertEquals("创建您的宝宝", title(create));

		byte[] photo = jpeg(640, 480);
		create.findViewById(R.id.act_04_portrait).performClick();
		// The camera's 640 by 480 picture goes to the crop, which answers with 160 by 160. The
		// portrait then shows that 160-wide bitmap.
		takePhoto(create, photo);
		cropPortrait(create, photo);
		assertEquals(160, picture(create.findViewById(R.id.act_04_portrait_img)).getWidth());
		((EditText) create.findViewById(R.id.act_04_nick)).setText("小");
		done(create);
		assertEquals("昵称为2-15个字，只能包含数字、字母、汉字、_与减号", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.act_04_nick)).setText("小宝");
		done(create);
		assertEquals("亲，还没输入宝宝的生日哦", ShadowToast.getTextOfLatestToast());

		create.findViewById(R.id.act_04_gender_girl).performClick();
		create.findViewById(R.id.act_04_baby_birth_line).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date picker counts months from zero, so month 4 is saved as the fifth month, as the
		// store check below reads it.
		date.updateDate(2023, 4, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the posted date-set work run on the main looper.
		pass(0);
		create.findViewById(R.id.act_04_baby_relation_line).performClick();
		choose("妈妈");
		done(create);
		assertEquals(act_05_invite.class, Screens.next(10000).getClass());

		Store.Baby baby = server.store().babies.values().iterator().next();
		// Gender 1 follows from the girl button. Nick, gender, birth and owner are checked in one
		// string so that a failure shows all of them.
		assertEquals("小宝 1 2023-05-01 00:00:00 " + mom,
				baby.nick + " " + baby.gender + " " + Store.date(baby.birth) + " " + baby.ownerId);
		assertEquals("妈妈", server.store().membership(mom, baby.id).relation);
		// The stored portrait ends in .png although the camera's picture was JPEG.
		assertTrue(baby.portrait.endsWith(".png"));

		// Signed in on another phone, "my babies" in the system menu comes from the server.
		restartProcess();
		// Removing the local database as well as restarting means the babies in the menu must come
		// from the server.
		RuntimeEnvironment.getApplication().deleteDatabase("DB_zfj");
		Activity home = home("mom", "小宝");
		assertEquals("小宝", title(home));
		// until waits for the portrait, which arrives after the home has opened.
		until(() -> picture(header(home).getBabyPortrait()) != null);
	}

	@Test
	public void editBabyChangesTheHomesTitleAndPortrait() throws Exception {
		String mom = user("mom", "妈妈");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		Activity home = home("mom", "小宝");
		// The header's config button opens a list dialog of actions.
		home.findViewById(R.id.baby_path_header_config).performClick();
		choose("编辑宝宝资料");
		Activity edit = Screens.next(10000);
		assertEquals("编辑宝宝资料", title(edit));
		assertEquals("小宝", text(edit, R.id.act_04_nick));
		assertEquals("妈妈", text(edit, R.id.act_04_baby_relation));

		((EditText) edit.findViewById(R.id.act_04_nick)).setText("大宝");
		edit.findViewById(R.id.act_04_baby_relation_line).performClick();
		choose("奶奶");
		byte[] photo = jpeg(300, 300);
		edit.findViewById(R.id.act_04_portrait).performClick();
		takePhoto(edit, photo);
		cropPortrait(edit, photo);
		done(edit);
		// The test waits for the save, since the edit screen finishes only after the server
		// replies.
		until(edit::isFinishing);
		assertEquals("编辑宝宝资料成功", ShadowToast.getTextOfLatestToast());
		// Hands the edit screen's result to the home as the system would. The home's title and
		// portrait change only then.
		returnResult(edit, home);

		assertEquals("大宝", title(home));
		assertEquals(160, picture(header(home).getBabyPortrait()).getWidth());
		assertEquals("大宝", baby.nick);
		assertEquals("奶奶", server.store().membership(mom, baby.id).relation);
		// The new portrait is stored as a file URL on the server.
		assertTrue(baby.portrait.startsWith(server.baseUrl() + "/files/"));
	}

	@Test
	public void newBackgroundIsConfirmedUploadedAndKept() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, baby.id, dad, 1, "爸爸");
		Activity home = home("mom", "小宝");
		home.findViewById(R.id.baby_path_header_config).performClick();
		choose("更换背景图片");
		// A 1000 by 1000 picture is shown 640 wide on the home before the user confirms it.
		takePhoto(home, jpeg(1000, 1000));
		assertEquals(640, picture(header(home).getBabyBackground()).getWidth());
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定使用这张背景图片吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("背景图片更新成功", toast());
		assertTrue(baby.bgImagePath.startsWith(server.baseUrl() + "/files/"));

		restartProcess();
		// After a restart the splash reopens the same home, whose background comes back with a
		// height of 420.
		Robolectric.buildActivity(act_01_splash.class).setup();
		Activity reopened = Screens.next(10000);
		assertEquals(420, picture(header(reopened).getBabyBackground()).getHeight());

		restartProcess();
		// Another member of the same baby sees the new background too, so it came from the server.
		Activity dads = home("dad", "小宝");
		until(() -> picture(header(dads).getBabyBackground()) != null);
	}

	@Test
	public void babyListsShowFollowedAndAnotherUsersBabies() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		Store.Baby big = BabyCodes.addBaby(server, dad, "大宝", "爸爸");
		BabyCodes.addBaby(server, dad, "二宝", "爸爸");
		// Relation type 2, with the name that the followed list shows in its description line.
		BabyCodes.addMember(server, big.id, mom, 2, "阿姨");
		PostCodes.addPost(server, big.id, dad, "大宝会走路了", null);

		Activity settings = login("mom@example.com", PASSWORD);
		settings.findViewById(R.id.navigator_button_left).performClick();
		settings.findViewById(R.id.system_menu_btn_follow).performClick();
		Activity follows = Screens.next(10000);
		assertEquals("我关注的宝宝", title(follows));
		until(() -> textView(follows, R.id.item_baby_nick, "大宝") != null);
		assertNotNull(textView(follows, R.id.item_baby_description, "我是ta的阿姨"));

		// Added after the list has loaded, this baby appears only once the list is pulled to
		// refresh.
		Store.Baby third = BabyCodes.addBaby(server, dad, "三宝", "爸爸");
		BabyCodes.addMember(server, third.id, mom, 2, "阿姨");
		pull(follows.findViewById(R.id.act_16_babies));
		until(() -> textView(follows, R.id.item_baby_nick, "三宝") != null);

		tapRow(follows.findViewById(R.id.act_16_babies), textView(follows, R.id.item_baby_nick, "大宝"));
		Activity home = Screens.next(10000);
		assertEquals("大宝", title(home));
		until(() -> postRow(home, "大宝会走路了") != null);
		postRow(home, "大宝会走路了").findViewById(R.id.item_post_add_button).performClick();
		choose("查看爸爸");
		Activity dads = Screens.next(10000);
		// 3 is the count of the father's babies: the two from the start plus the one added above.
		until(() -> textView(dads, R.id.act_17_baby_my_number, "3") != null);
		dads.findViewById(R.id.act_17_baby_my_line).performClick();
		Activity dadsBabies = Screens.next(10000);
		assertEquals("爸爸的宝宝", title(dadsBabies));
		until(() -> textView(dadsBabies, R.id.item_baby_nick, "二宝") != null);
		assertNotNull(textView(dadsBabies, R.id.item_baby_description, "我是ta的阿姨"));
		tapRow(dadsBabies.findViewById(R.id.act_16_babies), textView(dadsBabies, R.id.item_baby_nick, "二宝"));
		// Tapping a row in another user's baby list opens the baby's profile screen.
		assertEquals(act_12_baby_profile.class, Screens.next(10000).getClass());
	}

	@Test
	public void leavingDuringAPullLeavesTheListReadyToPullAgain() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		BabyCodes.addMember(server, BabyCodes.addBaby(server, dad, "大宝", "爸爸").id, mom, 2, "阿姨");
		Activity settings = login("mom@example.com", PASSWORD);
		settings.findViewById(R.id.navigator_button_left).performClick();
		settings.findViewById(R.id.system_menu_btn_follow).performClick();
		ActivityController<Activity> screen = Screens.nextController(10000);
		Activity follows = screen.get();
		until(() -> textView(follows, R.id.item_baby_nick, "大宝") != null);

		View list = follows.findViewById(R.id.act_16_babies);
		View header = (View) list.findViewById(R.id.list_header_text).getParent();
		// While this block holds the store, the pull cannot finish, so the header still reads as
		// refreshing when the screen pauses.
		synchronized (server.store()) {
			// the server is busy, so the pull is still loading when the screen is left
			pull(list);
			assertEquals("正在刷新...", text(follows, R.id.list_header_text));
			screen.pause();
		}
		// Once the pause is handled, the header is hidden again above the list, as its negative
		// top padding shows.
		until(() -> header.getPaddingTop() < 0);
		screen.resume();

		BabyCodes.addMember(server, BabyCodes.addBaby(server, dad, "二宝", "爸爸").id, mom, 2, "阿姨");
		// A second pull must start a new refresh and show the baby added in the meantime.
		pull(list);
		until(() -> textView(follows, R.id.item_baby_nick, "二宝") != null);
	}

	/**
	 * The home's list, which also carries the header with the baby's portrait and background.
	 */
	private static BabyPathList header(Activity home) {
		return home.findViewById(R.id.act_11_list);
	}

	/** Pulls the list's header down past its height and lets go. */
	private static void pull(View list) {
		// rows lays the list out first, so the touches land on measured views.
		rows(list);
		long t = SystemClock.uptimeMillis();
		// All events share one down time and x 200. y goes 100, then 130, then 400, a 300-pixel
		// drag down, and the finger is released where it ended.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 130 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 200, step[1], 0));
	}
}
