/*
 * Checks that sharing a post reaches the Sina Weibo and QQ stub partners: from the add menu on the
 * home list, from a post's own screen, and through the share boxes on the new-post editor. Posts
 * and babies are seeded on the server, the app is driven through its menus and partner sign-in,
 * and then the partner's stored post is checked for its text and the width of its decoded picture.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BabyCodes;
import backend.PartnerPlatform;
import backend.PostCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends BabyTestBase {

	@Test
	public void shareFromTheHomeReachesSinaWeiboWithTextAndPicture() throws Exception {
		String mom = user("mom", "妈妈");
		// The seeded picture is 800×600; the partner later receives it 480 wide, so the app sends
		// a smaller copy.
		PostCodes.addPicturePost(server, BabyCodes.addBaby(server, mom, "小宝", "妈妈").id, mom, "第一张照片", jpeg(800, 600));
		Activity home = home("mom", "小宝");
		// The menu is opened only after the row and its picture have loaded, since the share sends
		// that picture.
		until(() -> postRow(home, "第一张照片") != null
				&& picture(postRow(home, "第一张照片").findViewById(R.id.item_post_picture)) != null);

		postRow(home, "第一张照片").findViewById(R.id.item_post_add_button).performClick();
		// On the home list the menu has no "删除帖子" entry; the post screen adds it as a fourth item.
		assertEquals(List.of("发表评论", "分享到新浪微博", "分享到腾讯微博与QQ空间"), items());
		ShadowToast.reset();
		choose("分享到新浪微博");
		sinaSignIn("weibo_mom");
		assertEquals("成功分享至新浪微博", toast());
		PartnerPlatform.Post shared = only(server.sina().postsOf(server.sina().account("weibo_mom")));
		assertEquals("第一张照片", shared.text);
		assertEquals(480, width(shared.picture));

		// Once the account's access is revoked, sharing fails with the failure toast and no new
		// sign-in is asked for.
		server.sina().revoke(server.sina().account("weibo_mom"));
		ShadowToast.reset();
		postRow(home, "第一张照片").findViewById(R.id.item_post_add_button).performClick();
		choose("分享到新浪微博");
		assertEquals("分享至新浪微博失败", toast());
	}

	@Test
	public void shareFromThePostScreenReachesQQ() throws Exception {
		String mom = user("mom", "妈妈");
		PostCodes.addPicturePost(server, BabyCodes.addBaby(server, mom, "小宝", "妈妈").id, mom, "第一张照片", jpeg(800, 600));
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "第一张照片") != null);
		Activity post = openPost(home, "第一张照片");
		// The share waits for the post screen's picture to load, as on the home list.
		until(() -> picture(post.findViewById(R.id.act_15_picture)) != null);

		post.findViewById(R.id.act_15_add_button).performClick();
		assertEquals(List.of("发表评论", "分享到新浪微博", "分享到腾讯微博与QQ空间", "删除帖子"), items());
		ShadowToast.reset();
		choose("分享到腾讯微博与QQ空间");
		qqSignIn("10001");
		assertEquals("成功分享至腾讯微博与QQ空间", toast());
		PartnerPlatform.Post shared = only(server.qq().postsOf(server.qq().account("10001")));
		assertEquals("第一张照片", shared.text);
		assertEquals(480, width(shared.picture));
	}

	@Test
	public void shareBoxesSendTheNewPostToBothPartners() throws Exception {
		String mom = user("mom", "妈妈");
		PostCodes.addPost(server, BabyCodes.addBaby(server, mom, "小宝", "妈妈").id, mom, "早先的帖子", null);
		Activity home = home("mom", "小宝");
		until(() -> postRow(home, "早先的帖子") != null);
		// The post button of the path menu opens the new-post editor as the next screen.
		pathButton(home, R.id.path_button_post);
		Activity post = Screens.next(10000);

		CheckBox sina = post.findViewById(R.id.richtext_check_sina);
		sina.performClick();
		sinaSignIn("weibo_mom");
		// A share box stays unchecked until partner sign-in finishes, so the test waits for it to
		// become checked.
		until(sina::isChecked);
		assertEquals("同步分享到新浪微博", ShadowToast.getTextOfLatestToast());
		CheckBox qq = post.findViewById(R.id.richtext_check_qq);
		qq.performClick();
		qqSignIn("10001");
		until(qq::isChecked);
		assertEquals("同步分享到腾讯微博与QQ空间", ShadowToast.getTextOfLatestToast());

		((EditText) post.findViewById(R.id.richtext_content)).setText("去公园了");
		post.findViewById(R.id.richtext_btn_camera).performClick();
		// A 640×480 photo is taken; both partners receive it still 640 wide.
		takePhoto(post, jpeg(640, 480));
		done(post);
		// Sending the post and both shares each report with their own toast, and their order is
		// not fixed, so the wait is for all three.
		until(() -> ShadowToast.showedToast("发送成功") && ShadowToast.showedToast("成功分享至新浪微博")
				&& ShadowToast.showedToast("成功分享至腾讯微博与QQ空间"));
		for (PartnerPlatform.Post shared : List.of(only(server.sina().posts()), only(server.qq().posts()))) {
			assertEquals("去公园了", shared.text);
			assertEquals(640, width(shared.picture));
		}
		// Key 2 is the new post, after the one seeded earlier, and it was stored with an image.
		assertTrue(server.store().posts.get(2).imageR.length() > 0);
	}

	private static PartnerPlatform.Post only(List<PartnerPlatform.Post> posts) {
		// Exactly one post is expected, so a duplicate share fails here.
		assertEquals(1, posts.size());
		return posts.get(0);
	}

	private static int width(byte[] jpeg) throws Exception {
		// ImageIO decodes the received JPEG so its width can be compared.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		return image.getWidth();
	}
}
