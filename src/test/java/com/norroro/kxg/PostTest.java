/*
 * Tests the post editors that a baby's home opens from its path buttons (plain post, milestone,
 * moment and gift), and how the buttons, the header menu and the server's refusals follow each
 * member's permission. Babies, members and earlier posts are created on the server through
 * BabyCodes and PostCodes, and home logs in and opens the baby. Each editor is checked for its
 * refusals and then finishes. Its result is passed back (through the chooser when there is one),
 * after which the home toasts one new post and lists it first.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Gift;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.ds.SyncState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.BabyCodes;
import backend.PostCodes;
import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostTest extends BabyTestBase {

	/**
	 * Date counts years from 1900, so this is the first of January 2020, earlier than the dates
	 * the new posts get.
	 */
	private static final Date LONG_AGO = new Date(120, 0, 1);

	@Test
	public void writePostWithEmoticonPictureAndDate() throws Exception {
		Activity home = homeWithOnePost("mom");
		pathButton(home, R.id.path_button_post);
		Activity post = Screens.next(10000);
		assertEquals("成长记录", title(post));
		// An editor left empty is refused before anything is sent.
		done(post);
		assertEquals("什么都没填哦", ShadowToast.getTextOfLatestToast());

		EditText text = post.findViewById(R.id.richtext_content);
		text.setText("x".repeat(141));
		done(post);
		assertEquals("超过了140个最长字符限制", ShadowToast.getTextOfLatestToast());
		text.setText("宝宝会笑了");
		// The cursor is put at the end so the emoticon's code is added after the text, and grid
		// item 0 gives "[微笑]".
		text.setSelection(text.length());
		post.findViewById(R.id.richtext_btn_emotion).performClick();
		((GridView) post.findViewById(R.id.richtext_emotion_grid)).performItemClick(null, 0, 0);
		assertEquals("宝宝会笑了[微笑]", text.getText().toString());

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Tomorrow is refused as a future date. Months are zero-based, so (2024, 2, 1) picks 1
		// March and is shown as "2024-03-01".
		pickDate(post, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		assertEquals("不能选择未来时间哦!", ShadowToast.getTextOfLatestToast());
		pickDate(post, 2024, 2, 1);
		assertEquals("2024-03-01", text(post, R.id.act_10_timeline_text));

		post.findViewById(R.id.richtext_btn_camera).performClick();
		// A 640×480 JPEG from the gallery must make the picture area visible before the post is
		// sent.
		pickFromGallery(post, jpeg(640, 480));
		assertEquals(View.VISIBLE, post.findViewById(R.id.richtext_pic_area).getVisibility());
		done(post);
		until(post::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		returnResult(post, home);

		until(() -> "有1条新帖子".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("宝宝会笑了[微笑]", posts(home).get(0));
		// The stored date has a time of midnight, and hwRatio is the height over the width, 480 /
		// 640 = 0.75.
		Store.Post sent = server.store().posts.get(2);
		assertEquals("2024-03-01 00:00:00", Store.date(sent.timelineDate));
		assertEquals(0.75, sent.hwRatio, 0.001);
		// The post's picture loads in the background, so the wait lasts until it is shown, after
		// which its width is checked.
		until(() -> picture(postRow(home, "宝宝会笑了[微笑]").findViewById(R.id.item_post_picture)) != null);
		assertEquals(480, picture(postRow(home, "宝宝会笑了[微笑]").findViewById(R.id.item_post_picture)).getWidth());
	}

	@Test
	public void milestonePostReachesTheHome() throws Exception {
		Activity home = homeWithOnePost("mom");
		pathButton(home, R.id.path_button_milestone);
		Activity chooser = nextFrom(home);
		assertEquals("选择里程碑类型", title(chooser));
		chooser.findViewById(R.id.act_13_milestone_type_a).performClick();
		pass(300);
		button(chooser, "百天").performClick();
		assertTrue(chooser.isFinishing());
		Activity post = nextFrom(chooser);
		assertEquals("百天", title(post));
		assertEquals("记录宝宝成长的里程碑", ((EditText) post.findViewById(R.id.richtext_content)).getHint().toString());
		((EditText) post.findViewById(R.id.richtext_content)).setText("一百天啦");
		done(post);
		until(post::isFinishing);
		// The result goes from the editor to the chooser and on to the home, because the chooser
		// finished once the editor was opened.
		forwardResult(post, chooser, home);

		until(() -> "有1条新帖子".equals(ShadowToast.getTextOfLatestToast()));
		// A milestone post is listed as its type in brackets, a space, then the text.
		assertEquals("【百天】 一百天啦", posts(home).get(0));
	}

	@Test
	public void momentPostShowsItsTemplateValueOnTheHome() throws Exception {
		Activity home = homeWithOnePost("mom");
		pathButton(home, R.id.path_button_moment);
		Activity chooser = nextFrom(home);
		assertEquals("选择精彩时刻", title(chooser));
		chooser.findViewById(R.id.act_14_moment_type_b).performClick();
		assertTrue(chooser.isFinishing());
		Activity post = nextFrom(chooser);
		assertEquals("读书识字", title(post));
		assertEquals("读书《", text(post, R.id.richtext_template_left));
		done(post);
		// A moment post with its template value empty is refused with that template's own message.
		assertEquals("好看的书没有填写哦", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.richtext_template_value)).setText("小王子");
		((EditText) post.findViewById(R.id.richtext_content)).setText("很喜欢");
		done(post);
		until(post::isFinishing);
		forwardResult(post, chooser, home);

		until(() -> "有1条新帖子".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("读书《小王子》。很喜欢》", posts(home).get(0));
		// The server keeps the template value as the post's topic.
		assertEquals("小王子", server.store().posts.get(2).topic);
	}

	@Test
	public void giftChosenFromTheGridShowsInThePost() throws Exception {
		Activity home = homeWithOnePost("aunt");
		pathButton(home, R.id.path_button_gift);
		Activity gift = Screens.next(10000);
		assertEquals("小宝", title(gift));
		gift.findViewById(R.id.act_10_gift_select).performClick();
		Activity grid = Screens.next(10000);
		((GridView) grid.findViewById(R.id.act_10_gift_grid)).performItemClick(null, 5, 0);
		returnResult(grid, gift);
		int picture = Gift.getGiftEntityByIndex(5).ResourceID;
		assertEquals(picture, resource(gift.findViewById(R.id.act_10_gift_image)));
		((EditText) gift.findViewById(R.id.act_10_gift_text)).setText("生日快乐");
		done(gift);
		until(gift::isFinishing);
		assertEquals("礼物赠送成功", ShadowToast.getTextOfLatestToast());
		returnResult(gift, home);

		until(() -> "有1条新帖子".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("赠送了礼物，并附言：生日快乐", posts(home).get(0));
		assertEquals(picture, resource(postRow(home, "赠送了礼物，并附言：生日快乐").findViewById(R.id.item_post_gift_image)));
	}

	@Test
	public void pathButtonMenusAndServerFollowThePermission() throws Exception {
		// The first user owns the baby, two others are members at levels 1 and 2, and the last one
		// has no membership at all.
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String aunt = user("aunt", "阿姨");
		user("guest", "路人");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, baby, dad, 1, "爸爸");
		BabyCodes.addMember(server, baby, aunt, 2, "阿姨");
		PostCodes.addPost(server, baby, mom, "早先的帖子", null);

		Activity moms = home("mom", "小宝");
		// The owner gets no gift button, and the header menu offers changing the background and
		// editing the baby.
		assertEquals("post milestone moment", choices(moms));
		moms.findViewById(R.id.baby_path_header_config).performClick();
		assertEquals(List.of("更换背景图片", "编辑宝宝资料"), items());

		restartProcess();
		Activity dads = home("dad", "小宝");
		// The level 1 member gets all four buttons but only the unfollow item, and the server
		// refuses this member's edit and background upload.
		assertEquals("post milestone moment gift", choices(dads));
		dads.findViewById(R.id.baby_path_header_config).performClick();
		assertEquals(List.of("取消关注"), items());
		Baby edited = new Baby();
		edited.BabyID = baby;
		edited.BabyNick = "改名";
		assertEquals("只有管理员可以编辑宝宝资料", request(() -> edited.EditBaby("", "")).ReceiveNote);
		cached("temp_background.jpg", jpeg(640, 420));
		assertEquals("只有管理员可以更换背景图片", request(() -> edited.UploadBackground("temp_background.jpg")).ReceiveNote);

		restartProcess();
		Activity aunts = home("aunt", "小宝");
		// The level 2 member may only give gifts, and the server refuses a plain post from them.
		assertEquals("gift", choices(aunts));
		assertEquals("只有宝宝的管理员和家人才能发帖",
				request(() -> Post.CreatePost(baby, "0", "0", "", "想发帖", null, "")).ReceiveNote);

		restartProcess();
		login("guest@example.com", PASSWORD);
		// A user outside the baby is refused a gift and the post list.
		assertEquals("关注宝宝后才能赠送礼物", request(() -> Post.CreatePost(baby, "3", "0", "", "", null, "")).ReceiveNote);
		SyncState state = new SyncState("babypath_");
		state.setBabyID(baby);
		assertEquals("没有权限查看宝宝的成长记录",
				request(() -> Post.GetPostList(new ArrayList<>(), baby, false, false, state)).ReceiveNote);
		// None of the refused requests changed the server: the nick is unchanged and only the one
		// earlier post exists.
		assertEquals("小宝 1", server.store().babies.get(baby).nick + " " + server.store().posts.size());
	}

	/** mom's baby 小宝 with one old post, its home as the user (mom, or aunt who follows it) sees it. */
	private Activity homeWithOnePost(String name) throws Exception {
		String mom = user("mom", "妈妈");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		// A user other than the owner is created with their name as nick and joins at level 2, so
		// they see the home as a follower.
		if (!name.equals("mom"))
			BabyCodes.addMember(server, baby, user(name, name), 2, "阿姨");
		PostCodes.addPost(server, baby, mom, "早先的帖子", LONG_AGO);
		Activity home = home(name, "小宝");
		// The wait lasts until the home lists the single earlier post, so later counts start from
		// one.
		until(() -> posts(home).size() == 1);
		return home;
	}

	/** The choices the home's path button offers. */
	private static String choices(Activity home) {
		// Names the visible buttons in a fixed order, for example "post milestone moment" for the
		// owner.
		List<String> out = new ArrayList<>();
		int[] ids = { R.id.path_button_post, R.id.path_button_milestone, R.id.path_button_moment, R.id.path_button_gift };
		String[] names = { "post", "milestone", "moment", "gift" };
		for (int i = 0; i < ids.length; i++)
			if (home.findViewById(ids[i]).getVisibility() == View.VISIBLE)
				out.add(names[i]);
		return String.join(" ", out);
	}

	private static Button button(Activity screen, String text) {
		// Takes the first Button in the window whose text matches exactly, and fails when there is
		// none.
		for (View v : views(screen.getWindow().getDecorView()))
			if (v instanceof Button && text.equals(((TextView) v).getText().toString()))
				return (Button) v;
		throw new AssertionError("no button " + text);
	}

	private static int resource(View image) {
		// Robolectric records the resource a drawable was made from, so the result is compared
		// with Gift's ResourceID.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static void pickDate(Activity screen, int year, int month, int day) {
		screen.findViewById(R.id.act_10_timeline_setting_button).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the date is confirmed, pass(0) lets the screen react before its toast or date text
		// is read.
		pass(0);
	}
}
