/*
 * Shared base for tests against the stub backend. Before each test it starts a new server on a
 * free port, points the app and both partner APIs at it through system properties, and clears the
 * app's static state. After each test it stops the message timer, drains queued AsyncTasks, closes
 * the app's network layer and only then stops the server, so no work runs against a server that is
 * gone. The helpers drive screens as a user would and poll the main looper until a condition
 * holds.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norroro.kxg.ds.UserConfig;
import com.norroro.kxg.util._Runtime;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A fresh stub server for each test, the app pointed at it, and the app's process state as at a cold start. */
public abstract class ServerTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so the server's own url() is what gets passed
		// on.
		server = new StubServer(0);
		System.setProperty("kxg.server", server.url());
		System.setProperty("kxg.qq.graph", server.qq().url());
		System.setProperty("kxg.sina.api", server.sina().url());
		// State left in static fields by an earlier test in the same JVM is dropped before this
		// test starts.
		restartProcess();
	}

	@After
	public void stopServer() throws Exception {
		_Runtime.MSG.cancelTimer();
		// Pending tasks finish while the server still answers, before the network layer and the
		// server are shut down.
		finishBackgroundWork();
		_Runtime.NET.close();
		server.stop();
	}

	/**
	 * Lets the app's queued background tasks (AsyncTask's serial executor) and the results they post run to the
	 * end, so that none of them lands in a later test or outlives the server.
	 */
	protected static void finishBackgroundWork() throws Exception {
		// Three rounds are used because results posted to the main looper can queue further tasks,
		// which the next round then waits for.
		for (int round = 0; round < 3; round++) {
			CountDownLatch done = new CountDownLatch(1);
			// The serial executor runs tasks in order, so this marker counts down only after every
			// task queued ahead of it.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// The await result is ignored, so a task still stuck after 30 s does not fail the test
			// here.
			done.await(30, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Drops what the app keeps in static fields, as a new process would; the local database stays. */
	protected static void restartProcess() throws Exception {
		_Runtime.MSG.cancelTimer();
		_Runtime.NET.close();
		// _appContext is private, so it is cleared by reflection; the fields after it are cleared
		// the same way when they are not public.
		Field context = _Runtime.class.getDeclaredField("_appContext");
		context.setAccessible(true);
		context.set(null, null);
		_Runtime.DB = null;
		_Runtime.LocalCachePath = "";
		_Runtime.User = new UserConfig();
		for (String name : new String[] { "_currentVersion", "_newVersion" }) {
			Field version = com.norroro.kxg.ds.VersionUpdate.class.getDeclaredField(name);
			version.setAccessible(true);
			version.set(null, null);
		}
		Field guidance = com.norroro.kxg.ds.Guidance.class.getDeclaredField("GuidanceResult");
		guidance.setAccessible(true);
		// A new all-false array replaces the guidance flags, as on a first start.
		guidance.set(null, new boolean[3]);
	}

	/** Logs in through the login screen, as a user does, and returns the screen it leads to. */
	protected Activity login(String userName, String password) throws Exception {
		Activity login = Robolectric.buildActivity(act_02_login.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.act_02_usn)).setText(userName);
		((android.widget.EditText) login.findViewById(R.id.act_02_pwd)).setText(password);
		login.findViewById(R.id.act_02_login_button).performClick();
		// Logging in hands over to another screen, which is waited for for up to 10 s and
		// returned.
		return Screens.next(10000);
	}

	/** Runs background work and the main looper until the condition holds. */
	protected static void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each idle, so one that already holds returns at once
		// without running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			// Sleeping 20 ms between checks gives worker threads time; past 10 s the wait fails
			// with "timed out".
			Thread.sleep(20);
		}
	}

	/** The list's footer row; a negative top padding folds it away. */
	protected static View footer(View list) {
		// The footer row is the parent of its text view, and that row is what takes the tap.
		return (View) list.findViewById(R.id.list_footer_text).getParent();
	}

	/** Checks that the list's footer offers "更  多" and taps it; returns the footer row. */
	protected static View tapMore(View list) {
		assertEquals("更  多", ((TextView) list.findViewById(R.id.list_footer_text)).getText().toString());
		View footer = footer(list);
		footer.performClick();
		return footer;
	}

	/** Waits for the toast the screen shows when its background work ends. */
	protected static String toast() throws Exception {
		// Any toast ends the wait, so callers reset ShadowToast first to keep an older toast from
		// counting.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

}
