/*
 * Shared helpers for the baby tests, built on PartnerTestBase. A content provider registered under
 * the media store's authority answers the app's scan and gallery queries. The picture helpers
 * write the test's bytes where the app's camera, gallery and crop requests expect them, then hand
 * back results through Robolectric's activity shadows. The screen helpers find views by id and
 * text across the whole view tree, lay lists out tall enough that every row exists, and return
 * results between screens as the system would. Most helpers idle the main looper after a tap, so
 * the app's posted work has run before the next check.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_Base;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.NetworkHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Users with babies, the baby's home reached as a user reaches it, the system's part in handing results
 * between screens, and the camera and gallery answering with a picture the test provides.
 */
@Config(shadows = ShadowManagedDialogs.class)
public abstract class BabyTestBase extends PartnerTestBase {

	protected static final String PASSWORD = "secret1";

	/**
	 * The one picture in the gallery. pickFromGallery answers with this URI, and query maps it to
	 * galleryFile.
	 */
	private static final Uri GALLERY_PICTURE = Uri.parse("content://media/external/images/media/1");

	/**
	 * The device's media store: a file it is asked to scan (the camera's output) keeps its file URI, and the
	 * gallery holds one picture, the test's file.
	 */
	public static class MediaStandIn extends StandInProvider {
		/**
		 * Static because Robolectric creates the provider instance. pickFromGallery sets it before
		 * the gallery result is delivered.
		 */
		static String galleryFile = "";

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			// Only GALLERY_PICTURE gets a row. Any other URI gives an empty cursor with just the
			// DATA column.
			if (uri.equals(GALLERY_PICTURE))
				cursor.addRow(new Object[] { galleryFile });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Before
	public void installMediaStore() {
		// Registered before each test so the app's media store calls reach this provider.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
	}

	// ---- users and the baby's home ----

	/** A user who signs in with name@example.com and PASSWORD; returns the user id. */
	protected String user(String name, String nick) {
		return server.addUser(name + "@example.com", nick, PASSWORD);
	}

	/**
	 * Signs in and opens the baby's home from the system menu: from "my babies", or else from the babies the
	 * user follows (or the home the app opens by itself).
	 */
	protected Activity home(String name, String babyNick) throws Exception {
		Activity next = login(name + "@example.com", PASSWORD);
		// The app may open a baby's home straight after login, and then there is no menu to go
		// through.
		if (next instanceof act_11_baby_path)
			return next;
		next.findViewById(R.id.navigator_button_left).performClick();
		// Waits until the menu's refresh indicator is gone, so "my babies" has loaded before it is
		// searched.
		until(() -> !next.findViewById(R.id.system_menu_mybabies_refresh).isShown());
		View mine = textView(next, R.id.baby_list_on_menu_nick, babyNick);
		if (mine != null) {
			// The nick is a child of the clickable row, so the loop climbs parents until one has a
			// click listener.
			while (!mine.hasOnClickListeners())
				mine = (View) mine.getParent();
			mine.performClick();
		} else {
			// A baby that is not in "my babies" is reached through the followed list.
			next.findViewById(R.id.system_menu_btn_follow).performClick();
			Activity follows = Screens.next(10000);
			until(() -> textView(follows, R.id.item_baby_nick, babyNick) != null);
			tapRow(follows.findViewById(R.id.act_16_babies), textView(follows, R.id.item_baby_nick, babyNick));
		}
		return Screens.next(10000);
	}

	/** The texts of the posts the home shows, top to bottom. */
	protected static List<String> posts(Activity home) {
		List<String> out = new ArrayList<>();
		for (View row : rows(home.findViewById(R.id.act_11_list))) {
			TextView content = row.findViewById(R.id.item_post_content);
			// Rows without a visible post text, such as the header, are skipped.
			if (content != null && content.isShown())
				out.add(content.getText().toString());
		}
		return out;
	}

	/** The home's row showing that post, or null. */
	protected static View postRow(Activity home, String content) {
		for (View row : rows(home.findViewById(R.id.act_11_list))) {
			TextView text = row.findViewById(R.id.item_post_content);
			if (text != null && text.isShown() && content.equals(text.getText().toString()))
				return row;
		}
		return null;
	}

	/** Taps the post on the home and opens it. */
	protected static Activity openPost(Activity home, String content) throws Exception {
		View row = postRow(home, content);
		// The post's text serves as the failure message if no row shows it.
		assertNotNull(content, row);
		tapRow(home.findViewById(R.id.act_11_list), row);
		return Screens.next(10000);
	}

	/** Opens the home's path button and picks one of its choices; it fires once the menu has closed. */
	protected static void pathButton(Activity home, int choice) {
		home.findViewById(R.id.path_button_container).performClick();
		// The menu opens and closes with animations, and half a second of looper time lets each
		// one finish.
		pass(500);
		home.findViewById(choice).performClick();
		pass(500);
	}

	// ---- screens, lists and dialogs ----

	protected static String title(Activity screen) {
		return text(screen, R.id.navigator_title);
	}

	/** Taps the navigator's right button (完成, 下一步, 赠  送). */
	protected static void done(Activity screen) {
		screen.findViewById(R.id.navigator_button_right).performClick();
	}

	/** Lets animations and delayed work of the main looper run for the given time. */
	protected static void pass(long millis) {
		// Advances the looper's clock, so delayed runnables due within that time run as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The visible TextView with that id and text, or null. */
	protected static TextView textView(Activity screen, int id, String text) {
		// Searches only the activity's own window, so views in dialogs are not found. It returns
		// the first visible match in depth-first order.
		for (View v : views(screen.getWindow().getDecorView()))
			if (v.getId() == id && v instanceof TextView && v.isShown()
					&& text.equals(((TextView) v).getText().toString()))
				return (TextView) v;
		return null;
	}

	/** Every view under the root, depth first. */
	protected static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i)));
		return out;
	}

	/** The rows a list shows, headers and footers included, laid out on a tall screen. */
	protected static List<View> rows(View list) {
		// Measured exactly 480 by 20000 so the ListView makes a child for every row, not only the
		// rows a phone screen would fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < ((ListView) list).getChildCount(); i++)
			out.add(((ListView) list).getChildAt(i));
		return out;
	}

	/** Taps the list row that holds the view. */
	protected static void tapRow(View list, View inRow) {
		ListView listView = (ListView) list;
		// The position comes from the view, so it counts header rows, as the list's own clicks do.
		listView.performItemClick(inRow, listView.getPositionForView(inRow), 0);
	}

	/** Chooses an item of the list dialog shown last ("请选择", "选择图片", ...). */
	protected static void choose(String item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = items();
		assertTrue(item + " not in " + items, items.contains(item));
		// Clicks by index in the adapter, so the item text must match the adapter's text exactly.
		shadowOf(dialog).clickOnItem(items.indexOf(item));
		// Runs whatever the click posted, such as a screen start or a new dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The items of the list dialog shown last. */
	protected static List<String> items() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
			out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
		return out;
	}

	/** The picture an image control shows when it is not one of the app's own drawables, else null. */
	protected static Bitmap picture(View control) {
		for (View v : views((IMG_Base) control)) {
			Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
			// A drawable made from a resource has a resource id. -1 marks one built from a bitmap
			// at run time, such as a downloaded or cropped picture.
			if (d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1)
				return ((BitmapDrawable) d).getBitmap();
		}
		return null;
	}

	// ---- the system's part ----

	/**
	 * Opens the screen the caller has just started; when it was started for a result, the caller is recorded
	 * as the one waiting for it (getCallingActivity), as the system does.
	 */
	protected static Activity nextFrom(Activity caller) throws Exception {
		Activity started = Screens.next(10000);
		// Reaches into Robolectric's shadow instrumentation to find the request code recorded for
		// the started intent.
		Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		Object target = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, started.getIntent()));
		// A request code of 0 or more means the screen was started for a result. A plain start
		// records a negative code.
		if ((int) ReflectionHelpers.getField(target, "requestCode") >= 0)
			shadowOf(started).setCallingActivity(caller.getComponentName());
		return started;
	}

	/** Returns a finished screen's result to the screen that started it for that result. */
	protected static void returnResult(Activity finished, Activity caller) {
		// The finished screen's own intent is passed as the request, so the caller's result
		// handler gets the request code it used.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A screen started with FLAG_ACTIVITY_FORWARD_RESULT by one that has finished: the system hands its result
	 * to the screen that was waiting for the one in between.
	 */
	protected static void forwardResult(Activity finished, Activity between, Activity caller) {
		assertTrue((finished.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// The request is matched through the intent of the screen in between, since that is the
		// request the caller made. The result code and data are the finished screen's.
		shadowOf(caller).receiveResult(between.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app's own request code off the main thread, as its background tasks do, and returns the reply. */
	protected static NetworkHelper.ReceiveData request(Callable<NetworkHelper.ReceiveData> call) throws Exception {
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			// Waits at most 20 seconds, and the worker is shut down even on a timeout or failure.
			return worker.submit(call).get(20, TimeUnit.SECONDS);
		} finally {
			worker.shutdown();
		}
	}

	// ---- pictures: the camera, the gallery and the portrait crop ----

	/** A JPEG picture of the given size. */
	protected static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xF0A030));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x3060C0));
		// An oval inside a plain fill makes a picture that is not one flat colour.
		g.fillOval(width / 4, height / 4, width / 2, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Picks "拍照" in the "选择图片" dialog; the camera writes the test's picture where the app asked. */
	protected static void takePhoto(Activity screen, byte[] picture) throws Exception {
		assertEquals("选择图片", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		choose("拍照");
		// Takes the camera intent the app started, which also removes it from the queue of started
		// activities.
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Written where EXTRA_OUTPUT points, as a real camera does, so the result carries no data.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(picture);
		}
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks "用户相册" in the "选择图片" dialog; the gallery answers with the test's picture. */
	protected static void pickFromGallery(Activity screen, byte[] picture) throws Exception {
		choose("用户相册");
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A temporary file holds the picture, and the media provider's query returns its path for
		// GALLERY_PICTURE.
		File file = File.createTempFile("gallery", ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(picture);
		}
		MediaStandIn.galleryFile = file.getPath();
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(GALLERY_PICTURE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the portrait crop the app asked for with the camera's picture cut to 160 by 160. */
	protected static void cropPortrait(Activity screen, byte[] picture) {
		// The crop must be the next started activity, so this runs after takePhoto or
		// pickFromGallery.
		Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap full = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		// Scaled to 160 by 160 without keeping the aspect ratio, so a 640 by 480 picture is
		// squeezed, not cut.
		Bitmap square = Bitmap.createScaledBitmap(full, 160, 160, true);
		// The cropped bitmap comes back in the data extra, not as a file.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", square));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes the picture into the app's cache under that name (a file the app made itself). */
	protected static void cached(String name, byte[] picture) throws Exception {
		// The path comes from FileHelper.getLocalPath, the same lookup the app uses for its cached
		// files.
		try (FileOutputStream out = new FileOutputStream(FileHelper.getLocalPath(name))) {
			out.write(picture);
		}
	}
}
