/*
 * Drives the post and comment screens from end to end under Robolectric. Each test seeds the
 * in-process server through BabyCodes and PostCodes, opens the home screen as one member, and
 * works the UI with clicks and typed text. It then checks both what the views show and what the
 * server's Store recorded. Loads are asynchronous, so every check after an action first waits for
 * the screen, row or toast it expects, using until or Screens.next. The private helpers read the
 * post screen's comment list through its item_comment_content views, and tap a comment by its text
 * through rows and tapRow.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroro.kxg.ctrl.Cloud_EmotionComment;
import com.norroro.kxg.ds.Comment;
import com.norroro.kxg.ds.Post;

import java.util.ArrayList;
import java.util.Arrays;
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
public class CommentTest extends BabyTestBase {

	@Test
	public void commentAndReplyShowInThePostWithTheirCount() throws Exception {
		// The user who adds the baby here is the owner that the later deletion tests rely on; no
		// other member is needed for commenting.
		String mom = user("mom", "妈妈");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		PostCodes.addPost(server, baby, mom, "宝宝会走路了", null);
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "宝宝会走路了") != null);

		postRow(home, "宝宝会走路了").findViewById(R.id.item_post_add_button).performClick();
		choose("发表评论");
		Activity comment = Screens.next(10000);
		assertEquals("评  论", title(comment));
		assertEquals("评论帖子：“宝宝会走路了”", text(comment, R.id.act_10_comment_line));
		// The first done is sent with the content still empty, so the empty-input toast must
		// appear and the screen stay open; only then is text typed.
		done(comment);
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.richtext_content)).setText("真棒");
		done(comment);
		until(comment::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// The finished comment screen's result is handed back to the home screen so it reloads the
		// row; without it the until below would never see the new comment.
		returnResult(comment, home);
		until(() -> "真棒".equals(text(postRow(home, "宝宝会走路了"), R.id.item_post_comment_a_content)));

		Activity post = openPost(home, "宝宝会走路了");
		until(() -> comments(post).equals(List.of("真棒")));
		assertEquals("评论 (1)", text(post, R.id.act_15_comment_number));
		tapComment(post, "真棒");
		assertEquals(List.of("回复评论", "删除评论"), items());
		choose("回复评论");
		Activity reply = Screens.next(10000);
		assertEquals("回  复", title(reply));
		assertEquals("回复评论：“真棒”", text(reply, R.id.act_10_comment_line));
		((EditText) reply.findViewById(R.id.richtext_content)).setText("谢谢");
		done(reply);
		until(reply::isFinishing);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		returnResult(reply, post);

		// The reply is listed above the comment it answers, because the list shows newest first
		// and a reply counts as one more comment, giving a count of 2.
		until(() -> comments(post).equals(List.of("谢谢", "真棒")));
		assertEquals("评论 (2)", text(post, R.id.act_15_comment_number));
		// The reply is the second comment stored, under key 2, and its replyCommentId of 1 links
		// it to the first comment.
		Store.Comment replied = server.store().comments.get(2);
		assertEquals("谢谢 1", replied.content + " " + replied.replyCommentId);
	}

	@Test
	public void emotionCommentsFromTheCloud() throws Exception {
		String mom = user("mom", "妈妈");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		int id = PostCodes.addPost(server, baby, mom, "宝宝会走路了", null);
		for (String c : List.of("第一条", "第二条", "第三条", "第四条"))
			PostCodes.addComment(server, id, mom, c);
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "宝宝会走路了") != null);
		// the row shows the two newest comments and the first one
		assertEquals(List.of("第四条", "第三条", "第一条"), inline(postRow(home, "宝宝会走路了")));

		postRow(home, "宝宝会走路了").findViewById(R.id.item_post_favor_button).performClick();
		emotion(R.id.cloud_emotion_button_1);
		// With five comments the a and b slots take the two newest, the emotion and the fourth,
		// and z keeps the oldest, so the third drops out of the row.
		until(() -> List.of("[微笑]", "第四条", "第一条").equals(inline(postRow(home, "宝宝会走路了"))));

		Activity post = openPost(home, "宝宝会走路了");
		until(() -> comments(post).equals(List.of("[微笑]", "第四条", "第三条", "第二条", "第一条")));
		post.findViewById(R.id.act_15_favor_button).performClick();
		emotion(R.id.cloud_emotion_button_3);
		until(() -> comments(post).equals(List.of("[大笑]", "[微笑]", "第四条", "第三条", "第二条", "第一条")));
		assertEquals("评论 (6)", text(post, R.id.act_15_comment_number));
		// Four seeded comments plus two emotion comments make six, both on screen and in the
		// Store, so an emotion is stored as an ordinary comment.
		assertEquals(6, server.store().comments.size());

		// a cloud shown as soon as it is made places itself by its button
		Cloud_EmotionComment cloud = new Cloud_EmotionComment(post);
		// Only the anchor view is given and the second argument is null; the check is that show
		// works on a cloud that was never opened by a tap.
		cloud.setProperty(post.findViewById(R.id.act_15_favor_button), null);
		cloud.show();
		assertTrue(cloud.isShowing());
	}

	@Test
	public void readPostPagesCommentsQuickCommentAndAuthor() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, baby, dad, 1, "爸爸");
		int id = PostCodes.addPost(server, baby, dad, "宝宝会走路了", null);
		for (int i = 1; i <= 20; i++)
			PostCodes.addComment(server, id, i % 2 == 0 ? mom : dad, "评论" + i);
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "宝宝会走路了") != null);
		assertEquals("查看全部20条评论", text(postRow(home, "宝宝会走路了"), R.id.item_post_comment_more_text));

		Activity post = openPost(home, "宝宝会走路了");
		// The first page holds 15 comments, newest first, so comment 20 is at the top; tapMore
		// fetches the remaining five, which ends with comment 1 at index 19.
		until(() -> comments(post).size() == 15);
		assertEquals("评论20", comments(post).get(0));
		assertEquals("评论 (20)", text(post, R.id.act_15_comment_number));
		tapMore(post.findViewById(R.id.act_15_comment_list));
		until(() -> comments(post).size() == 20);
		assertEquals("评论1", comments(post).get(19));

		post.findViewById(R.id.act_15_send_button).performClick();
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.act_15_send_text)).setText("好");
		post.findViewById(R.id.act_15_send_button).performClick();
		until(() -> comments(post).get(0).equals("好"));
		assertEquals("评论 (21)", text(post, R.id.act_15_comment_number));
		// A successful quick comment clears the input box, and its text goes to the top of the
		// list with the count raised to 21.
		assertEquals("", text(post, R.id.act_15_send_text));

		// The author profile opens for the user who wrote the post, not the viewer, so the nick
		// shown is the author's.
		post.findViewById(R.id.act_15_user_profile).performClick();
		Activity author = Screens.next(10000);
		assertEquals(act_17_user_profile.class, author.getClass());
		assertEquals("爸爸", text(author, R.id.act_17_nick));
	}

	@Test
	public void ownerDeletesAnyPostOrComment() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, baby, dad, 1, "爸爸");
		PostCodes.addPost(server, baby, dad, "爸爸的帖子", null);
		int kept = PostCodes.addPost(server, baby, mom, "妈妈的帖子", null);
		PostCodes.addComment(server, kept, dad, "爸爸的评论");
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "爸爸的帖子") != null);

		Activity post = openPost(home, "爸爸的帖子");
		post.findViewById(R.id.act_15_add_button).performClick();
		// The owner is offered deletion on a post written by another member, alongside the item
		// that views its author.
		assertEquals(List.of("发表评论", "查看爸爸", "删除帖子"), items());
		choose("删除帖子");
		until(post::isFinishing);
		returnResult(post, home);
		until(() -> postRow(home, "爸爸的帖子") == null);

		Activity other = openPost(home, "妈妈的帖子");
		until(() -> comments(other).equals(List.of("爸爸的评论")));
		tapComment(other, "爸爸的评论");
		assertEquals(List.of("回复评论", "查看爸爸", "删除评论"), items());
		choose("删除评论");
		until(() -> comments(other).isEmpty());
		assertEquals("评论 (0)", text(other, R.id.act_15_comment_number));
		// The first post and the first comment added are the ones deleted, and both are kept in
		// the Store flagged deleted rather than removed.
		assertTrue(server.store().posts.get(1).deleted);
		assertTrue(server.store().comments.get(1).deleted);
	}

	@Test
	public void fullPictureIsDownloadedOrReportedMissing() throws Exception {
		String mom = user("mom", "妈妈");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		PostCodes.addPicturePost(server, baby, mom, "公园", jpeg(800, 600));
		int lost = PostCodes.addPicturePost(server, baby, mom, "海边", jpeg(800, 600));
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "公园") != null);

		Activity post = openPost(home, "公园");
		until(() -> picture(post.findViewById(R.id.act_15_picture)) != null);
		// The post screen shows the picture scaled down to 480 pixels wide; the full-picture
		// screen below downloads the 800-pixel original.
		assertEquals(480, picture(post.findViewById(R.id.act_15_picture)).getWidth());
		post.findViewById(R.id.act_15_picture).performClick();
		Activity full = Screens.next(10000);
		assertEquals("查看原图", title(full));
		// The progress bar hides itself when the download ends, so waiting for GONE and then
		// reading 100 checks that the download completed.
		until(() -> full.findViewById(R.id.act_15_progress).getVisibility() == View.GONE);
		assertEquals(100, ((ProgressBar) full.findViewById(R.id.act_15_progress)).getProgress());
		Drawable raw = ((ImageView) full.findViewById(R.id.act_15_raw_image)).getDrawable();
		assertEquals(800, ((BitmapDrawable) raw).getBitmap().getWidth());

		// The file is keyed by the last path segment of the post's imageR URL; removing it under
		// the Store's lock makes the download of the second picture fail.
		String url = server.store().posts.get(lost).imageR;
		synchronized (server.store()) {
			server.store().files.remove(url.substring(url.lastIndexOf('/') + 1));
		}
		// The toast is reset so that the failure toast cannot be confused with one shown earlier.
		ShadowToast.reset();
		openPost(home, "海边").findViewById(R.id.act_15_picture).performClick();
		Screens.next(10000);
		assertEquals("图片下载异常", toast());
	}

	@Test
	public void onlyAuthorsAndTheOwnerMayDelete() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "爸爸");
		String aunt = user("aunt", "阿姨");
		String baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈").id;
		BabyCodes.addMember(server, baby, dad, 1, "爸爸");
		// The third member, with permission 2, is neither the author of the post or of the other
		// comment nor the baby's owner.
		BabyCodes.addMember(server, baby, aunt, 2, "阿姨");
		int id = PostCodes.addPost(server, baby, mom, "妈妈的帖子", null);
		PostCodes.addComment(server, id, dad, "爸爸的评论");
		PostCodes.addComment(server, id, aunt, "阿姨的评论");

		Activity aunts = home("aunt", "小宝");
		until(() -> postRow(aunts, "妈妈的帖子") != null);
		Activity post = openPost(aunts, "妈妈的帖子");
		until(() -> comments(post).size() == 2);
		post.findViewById(R.id.act_15_add_button).performClick();
		assertEquals(List.of("发表评论", "查看妈妈"), items());
		tapComment(post, "爸爸的评论");
		assertEquals(List.of("回复评论", "查看爸爸"), items());
		Comment dads = new Comment();
		dads.CommentID = "1";
		// These requests go straight to the server without the UI, so the refusals show that the
		// server enforces the rule even for a client that offers deletion anyway.
		assertEquals("只能删除自己的评论", request(dads::DeleteComment).ReceiveNote);
		Post moms = new Post();
		moms.PostID = String.valueOf(id);
		assertEquals("只能删除自己的帖子", request(moms::DeletePost).ReceiveNote);

		tapComment(post, "阿姨的评论");
		assertEquals(List.of("回复评论", "删除评论"), items());
		choose("删除评论");
		until(() -> comments(post).equals(List.of("爸爸的评论")));
		assertTrue(server.store().comments.get(2).deleted);
		// Only the member's own comment, key 2, is deleted; the other member's comment and the
		// post remain.
		assertFalse(server.store().comments.get(1).deleted || server.store().posts.get(id).deleted);
	}

	/**
	 * Asserts that the dialog shown last is a Cloud_EmotionComment, clicks the given emotion
	 * button on it, and calls pass(300) before returning.
	 */
	private static void emotion(int button) {
		Dialog cloud = ShadowDialog.getLatestDialog();
		assertTrue(cloud instanceof Cloud_EmotionComment);
		cloud.findViewById(button).performClick();
		pass(300);
	}

	private static String text(View row, int id) {
		// A null row yields null rather than throwing, so until conditions on a row that has not
		// appeared yet, or has gone, just stay false.
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The home row's inline comments a, b and z. */
	private static List<String> inline(View row) {
		return Arrays.asList(text(row, R.id.item_post_comment_a_content), text(row, R.id.item_post_comment_b_content),
				text(row, R.id.item_post_comment_z_content));
	}

	/** The comments the post screen lists, top to bottom. */
	private static List<String> comments(Activity post) {
		List<String> out = new ArrayList<>();
		for (View row : rows(post.findViewById(R.id.act_15_comment_list))) {
			TextView content = row.findViewById(R.id.item_comment_content);
			// Rows lacking a comment content view are skipped, so only comment rows are counted.
			if (content != null)
				out.add(content.getText().toString());
		}
		return out;
	}

	private static void tapComment(Activity post, String content) {
		View list = post.findViewById(R.id.act_15_comment_list);
		for (View row : rows(list)) {
			TextView text = row.findViewById(R.id.item_comment_content);
			if (text != null && content.equals(text.getText().toString())) {
				tapRow(list, row);
				return;
			}
		}
		// Only the first row whose text matches is tapped; a missing comment fails the test here
		// instead of leaving a later step waiting.
		throw new AssertionError("no comment " + content);
	}
}
