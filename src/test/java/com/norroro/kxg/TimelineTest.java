/*
 * Robolectric tests that drive the baby timeline screens against a StubServer seeded through
 * BabyCodes and PostCodes, then read what the screens show. Each test seeds users, a baby and
 * posts, opens the home screen and checks the visible post texts, the toasts and the guidance
 * dialogs. The helpers at the bottom turn clicks and a pull gesture into view calls and collect
 * what was shown. Toasts are reset before each gesture, so the toast read afterwards comes from
 * that gesture. A restartProcess followed by a fresh splash activity checks what the app keeps
 * across a restart.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroro.kxg.ctrl.GuidanceMask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BabyCodes;
import backend.PostCodes;
import backend.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends BabyTestBase {

	private static final long DAY = 86400000L;

	@Test
	public void homeShowsCachedPostsThenNewerAndOlderOnes() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, baby, dad, 1, "爸爸");
		// Sized 21 so ids[i] holds the id of post 第i条 for i from 1 to 20, and slot 0 stays unused.
		// Post i is dated 21 - i days back, so 第20条 is the newest (1 day) and 第1条 the oldest (20
		// days).
		int[] ids = new int[21];
		for (int i = 1; i <= 20; i++)
			ids[i] = PostCodes.addPost(server, baby, mom, "第" + i + "条", daysAgo(21 - i));

		Activity home = home("mom", "小宝");
		// The first load shows 15 of the 20 posts, newest first. Asking for more brings the other
		// 5, ending with the oldest.
		until(() -> posts(home).size() == 15);
		assertEquals("第20条", posts(home).get(0));
		tapMore(home.findViewById(R.id.act_11_list));
		until(() -> posts(home).size() == 20);
		assertEquals("第1条", posts(home).get(19));

		PostCodes.addPost(server, baby, dad, "爸爸的新帖", null);
		pull(home);
		assertEquals("有1条新帖子", toast());
		assertEquals("爸爸的新帖", posts(home).get(0));

		PostCodes.addComment(server, ids[20], dad, "好可爱");
		PostCodes.deletePost(server, ids[19]);
		// A comment and a deletion add no post, so the refresh reports 0 new ones. The list still
		// drops 第19条 and shows the comment under 第20条.
		assertEquals("有0条新帖子", refresh(home));
		assertEquals(List.of("爸爸的新帖", "第20条", "第18条"), posts(home).subList(0, 3));
		assertEquals("好可爱", text(postRow(home, "第20条"), R.id.item_post_comment_a_content));

		// Reopened while the server cannot answer: the posts kept on the phone.
		restartProcess();
		ShadowToast.reset();
		// From here every getlst fails with this message. The test expects the app to show it as a
		// toast and still list the 15 posts it kept.
		server.on("getlst", (req, out) -> {
			throw new StubServer.Failed("服务器忙");
		});
		Robolectric.buildActivity(act_01_splash.class).setup();
		Activity again = Screens.next(10000);
		assertEquals("服务器忙", toast());
		assertEquals(15, posts(again).size());
		assertEquals(List.of("爸爸的新帖", "第20条", "第18条"), posts(again).subList(0, 3));
	}

	@Test
	public void refreshMergesNewPostsOrStartsOverWhenTheyCannotBePlaced() throws Exception {
		String mom = user("mom", "妈妈");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		for (int i = 1; i <= 3; i++)
			PostCodes.addPost(server, baby, mom, "旧" + i, daysAgo(20 - i));
		Activity home = home("mom", "小宝");
		until(() -> posts(home).size() == 3);

		// Dated 30 days back, which is older than 旧1 at 19 days, so the merge places it last.
		PostCodes.addPost(server, baby, mom, "补记", daysAgo(30));
		assertEquals("有1条新帖子", refresh(home));
		assertEquals(List.of("旧3", "旧2", "旧1", "补记"), posts(home));

		// Post i is dated 10 - 0.5·i days back, so 新1 is at 9.5 days and 新16 at 2 days. Sixteen
		// new posts come in, but the refresh reports and shows only 15.
		for (int i = 1; i <= 16; i++)
			PostCodes.addPost(server, baby, mom, "新" + i, daysAgo(10 - i * 0.5));
		assertEquals("有15条新帖子", refresh(home));
		assertEquals(15, posts(home).size());
		assertEquals("新16", posts(home).get(0));

		// Older pages are unread now, so a post dated below them makes the home start over.
		PostCodes.addPost(server, baby, mom, "又补记", daysAgo(100));
		assertEquals("有15条新帖子", refresh(home));
		assertEquals("新16", posts(home).get(0));
		// 新16 down to 新2 makes 15 posts, so 新1 and every older post are gone from the list.
		assertEquals("新2", posts(home).get(14));
	}

	@Test
	public void guidanceMasksShowOnlyTheFirstTime() throws Exception {
		String mom = user("mom", "妈妈");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		PostCodes.addPicturePost(server, baby, mom, "第一张照片", jpeg(400, 300));
		Activity home = home("mom", "小宝");
		// The menu and ball masks are expected as soon as home opens, before the post list has
		// loaded. The picture mask comes with the first opened post and not with the second.
		assertEquals(List.of(R.drawable.guidance_menu, R.drawable.guidance_ball), masks());
		until(() -> posts(home).size() == 1);

		openPost(home, "第一张照片");
		assertEquals(List.of(R.drawable.guidance_menu, R.drawable.guidance_ball, R.drawable.guidance_pic), masks());
		openPost(home, "第一张照片");
		assertEquals(3, masks().size());

		restartProcess();
		Robolectric.buildActivity(act_01_splash.class).setup();
		// After the restart the splash must lead straight to act_11_baby_path, and the mask count
		// must stay at 3.
		assertEquals(act_11_baby_path.class, Screens.next(10000).getClass());
		assertEquals(3, masks().size());
	}

	private static Date daysAgo(double days) {
		// The days are scaled and then cast to long, so 0.5 days becomes 43200000 ms. The result
		// is relative to the clock at the time of the call.
		return new Date(System.currentTimeMillis() - (long) (days * DAY));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the header's refresh icon and returns the toast that reports the new posts. */
	private static String refresh(Activity home) throws Exception {
		ShadowToast.reset();
		home.findViewById(R.id.baby_path_header_refresh).performClick();
		return toast();
	}

	/** Pulls the list's header down past the mark and lets go. */
	private static void pull(Activity home) {
		ShadowToast.reset();
		View list = home.findViewById(R.id.act_11_list);
		rows(list);
		long t = SystemClock.uptimeMillis();
		// The pointer goes down at y 100, moves to 130 and then 300, and lifts at 300. Every event
		// is at x 200 and shares one down time, giving a 200-pixel downward drag.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 130 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 200, step[1], 0));
	}

	/** The pictures of the guidance masks shown so far. */
	private static List<Integer> masks() {
		List<Integer> out = new ArrayList<>();
		// Walks every dialog Robolectric has recorded as shown and keeps the GuidanceMask ones in
		// order. Each is mapped to the drawable resource its ctrl_guidance image was created from.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof GuidanceMask)
				out.add(shadowOf(((ImageView) d.findViewById(R.id.ctrl_guidance)).getDrawable()).getCreatedFromResId());
		return out;
	}
}
