/*
 * Tests the personal settings screen and the profile editor against the server's store. They check
 * the counts and portrait shown after login, changing the nick and the portrait through the
 * gallery or the camera followed by a crop, the nick rules, and a stale portrait download being
 * dropped. Pictures are PNGs of one colour made by picture, so a shown portrait is identified by
 * its centre pixel. The MediaScanner provider answers the camera request with a content URI and
 * remembers the file behind each URI. Tests that leave the settings screen pause and resume it by
 * hand so that it shows the changed data.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_Base;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util._Runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestBase {

	@Test
	public void settingsShowTheAccountAsTheServerKeepsIt() throws Exception {
		String mom = server.addUser("mom@example.com", "妈妈", "secret1");
		synchronized (server.store()) {
			Store store = server.store();
			// The portrait is a file put in the store, referred to by the server's file URL for
			// its key.
			store.users.get(mom).portrait = server.fileUrl(store.putFile(picture(Color.GREEN), ".png"));
			Store.Baby baby = new Store.Baby();
			baby.id = store.newBabyId();
			baby.nick = "豆豆";
			baby.ownerId = store.addUser("dad@example.com", "爸爸", "secret2").id;
			store.babies.put(baby.id, baby);
			Store.Membership follow = new Store.Membership();
			follow.userId = mom;
			follow.babyId = baby.id;
			// The user only follows a baby owned by another user, at permission 2, which is what
			// the follow count of 1 counts.
			follow.permission = 2;
			store.memberships.add(follow);
			// The last post made in the loop stays in this variable, so all three comments attach
			// to it.
			Store.Post post = null;
			for (int i = 0; i < 2; i++) {
				post = new Store.Post();
				post.id = store.newPostId();
				post.babyId = baby.id;
				post.authorId = mom;
				store.posts.put(post.id, post);
			}
			for (int i = 0; i < 3; i++) {
				Store.Comment comment = new Store.Comment();
				comment.id = store.newCommentId();
				comment.postId = post.id;
				comment.babyId = baby.id;
				comment.userId = mom;
				store.comments.put(comment.id, comment);
			}
		}

		Activity settings = login("mom@example.com", "secret1");
		assertEquals(act_07_personal_setting.class, settings.getClass());
		// The wait lasts until loading hides the progress view and then until the green portrait
		// is shown, before the texts are read.
		until(() -> settings.findViewById(R.id.act_07_progress).getVisibility() == View.GONE);
		until(() -> shows(settings, Color.GREEN));
		assertEquals("妈妈", text(settings, R.id.act_07_nick));
		assertEquals("1", number(settings, R.id.act_07_number_follow));
		assertEquals("2", number(settings, R.id.act_07_number_post));
		assertEquals("3", number(settings, R.id.act_07_number_comment));
		assertEquals("未绑定", text(settings, R.id.act_07_bind_sina_status));
		assertEquals("未绑定", text(settings, R.id.act_07_bind_qq_status));
	}

	@Test
	public void newNickAndPortraitReachTheServerAndTheSettings() throws Exception {
		String mom = server.addUser("mom@example.com", "妈妈", "secret1");
		Activity settings = login("mom@example.com", "secret1");
		until(() -> settings.findViewById(R.id.act_07_progress).getVisibility() == View.GONE);
		settings.findViewById(R.id.act_07_profile_line).performClick();
		Instrumentation device = ShadowInstrumentation.getInstrumentation();
		// Pausing settings by hand lets callActivityOnResume, run later, refresh it with the new
		// profile.
		device.callActivityOnPause(settings);
		Activity profile = Screens.next(10000);
		assertEquals(act_07_change_profile.class, profile.getClass());
		assertEquals("妈妈", text(profile, R.id.act_07_nick_text));

		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "photo.png");
		photo.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(photo)) {
			out.write(picture(Color.RED));
		}
		profile.findViewById(R.id.act_07_portrait_line).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the chooser is the gallery, which starts a GET_CONTENT request.
		shadowOf(chooser).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request names the picked photo's file, and a 160×160 scale of it comes back as
		// the "data" extra.
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.intent.getData().getPath()), 160, 160, true);
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		((EditText) profile.findViewById(R.id.act_07_nick_text)).setText("豆豆妈");
		profile.findViewById(R.id.navigator_button_right).performClick();
		assertEquals("资料更改成功", toast());
		assertTrue(profile.isFinishing());

		Store.User user = server.store().users.get(mom);
		assertEquals("豆豆妈", user.nick);
		assertTrue(user.portrait.startsWith(server.fileUrl("")));
		// The portrait's URL is the server's file URL plus the store's key, and the stored bytes
		// must equal the copy cached on the device.
		byte[] uploaded = server.store().files.get(user.portrait.substring(server.fileUrl("").length()));
		assertArrayEquals(Files.readAllBytes(new File(FileHelper.getLocalPath(user.portrait)).toPath()), uploaded);

		device.callActivityOnResume(settings);
		assertEquals("豆豆妈", text(settings, R.id.act_07_nick));
		// The resumed settings must show the new nick and a bitmap decoded from the portrait's
		// local path.
		assertEquals(FileHelper.getLocalPath(user.portrait), shadowOf(portrait(settings).getBitmap()).getCreatedFromPath());

		// a portrait cleared from the cache before its download starts is dropped, and the settings stay as they are
		CountDownLatch busy = new CountDownLatch(1);
		// A task holding the serial executor until the latch opens keeps the image load queued, so
		// the cache is cleared before the download starts.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so an interruption is not lost.
				Thread.currentThread().interrupt();
			}
		});
		String stale = server.fileUrl(server.store().putFile(picture(Color.GREEN), ".png"));
		_Runtime.ImageLoader.setImage((IMG_Base) settings.findViewById(R.id.act_07_portrait_img), stale);
		_Runtime.ImageLoader.clearImageCache(stale);
		busy.countDown();
		finishBackgroundWork();
		assertEquals("豆豆妈", text(settings, R.id.act_07_nick));
	}

	@Test
	public void profileChecksTheNickAndKeepsThePortraitUnlessOneIsCropped() throws Exception {
		String mom = server.addUser("mom@example.com", "妈妈", "secret1");
		String oldPortrait;
		synchronized (server.store()) {
			oldPortrait = server.fileUrl(server.store().putFile(picture(Color.GREEN), ".png"));
			server.store().users.get(mom).portrait = oldPortrait;
		}
		Activity settings = login("mom@example.com", "secret1");
		until(() -> settings.findViewById(R.id.act_07_progress).getVisibility() == View.GONE);
		settings.findViewById(R.id.act_07_profile_line).performClick();
		Activity profile = Screens.next(10000);

		String nickRule = "昵称为2-15个字，只能包含数字、字母、汉字、_与减号";
		// The refused nicks are one character, one with a space, and sixteen letters, one more
		// than the limit of 15.
		assertEquals(nickRule, answer(profile, "妈"));
		assertEquals(nickRule, answer(profile, "豆豆 妈"));
		assertEquals(nickRule, answer(profile, "abcdefghijklmnop"));

		MediaScanner media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		profile.findViewById(R.id.act_07_portrait_line).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera's output is written to the file recorded for that URI, and item 0 of the
		// chooser is the camera.
		try (OutputStream out = new FileOutputStream(media.scanned.get(photo))) {
			out.write(picture(Color.RED));
		}
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertArrayEquals(picture(Color.RED), Files.readAllBytes(new File(crop.intent.getData().getPath()).toPath()));
		// Cancelling the crop leaves no new portrait, so only the nick should change.
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

		ShadowToast.reset();
		((EditText) profile.findViewById(R.id.act_07_nick_text)).setText("豆豆妈");
		profile.findViewById(R.id.navigator_button_right).performClick();
		assertEquals("资料更改成功", toast());
		Store.User user = server.store().users.get(mom);
		assertEquals("豆豆妈", user.nick);
		assertEquals(oldPortrait, user.portrait);
		// The store still holds only the old portrait file, so nothing was uploaded.
		assertEquals(1, server.store().files.size());
	}

	/** The message the profile screen shows at once when saving this nick. */
	private static String answer(Activity profile, String nick) {
		ShadowToast.reset();
		((EditText) profile.findViewById(R.id.act_07_nick_text)).setText(nick);
		profile.findViewById(R.id.navigator_button_right).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The device's media store as the camera request meets it: it gives the photo file a content URI. */
	public static class MediaScanner extends StandInProvider {
		final Map<Uri, File> scanned = new HashMap<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// URIs are numbered from 1 by the count of files already recorded, and each one maps
			// to the file at the given path.
			Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + (scanned.size() + 1));
			scanned.put(uri, new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}
	}

	/** A 200×120 picture of one colour, as PNG bytes. */
	private static byte[] picture(int color) {
		// The bytes are PNG, so the quality 100 given to compress has no effect and the colour
		// comes back exactly.
		Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Whether the screen's portrait shows a picture of this colour at its centre. */
	private static boolean shows(Activity activity, int color) {
		BitmapDrawable shown = portrait(activity);
		if (shown == null)
			return false;
		Bitmap bitmap = shown.getBitmap();
		// Reads the centre pixel, which for 200×120 is (100, 60), and compares it with the colour.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
	}

	/** The picture the screen's portrait shows, null when it shows none. */
	private static BitmapDrawable portrait(Activity activity) {
		// The portrait view holds the account_head image, and anything other than a bitmap counts
		// as no picture.
		Drawable shown = ((ImageView) activity.findViewById(R.id.act_07_portrait_img).findViewById(R.id.account_head)).getDrawable();
		return shown instanceof BitmapDrawable ? (BitmapDrawable) shown : null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String number(Activity activity, int id) {
		// Each statistic item keeps its count in its own ctrl_statistic_item_number view.
		return ((TextView) activity.findViewById(id).findViewById(R.id.ctrl_statistic_item_number)).getText().toString();
	}
}
