/*
 * Test helper that drives app screens under Robolectric the way a device would. nextController
 * polls the main looper and the application's started-activity queue until some screen asks for a
 * new activity, then builds that activity from the captured intent and takes it through its setup
 * lifecycle. describe flattens a screen's visible view tree into one line per shown text, so
 * output can be printed or compared as plain text.
 */
package com.norroro.kxg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app's screens in Robolectric as the device would: background tasks, then the next screen. */
public final class Screens {

	private Screens() {}

	/** Lets background work and the main looper run until the app starts another screen, then opens it. */
	public static Activity next(long timeoutMillis) throws Exception {
		return nextController(timeoutMillis).get();
	}

	/** Like next, but keeps the screen's controller (to pause or resume it). */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> nextController(long timeoutMillis) throws Exception {
		// The deadline is wall-clock time, because background threads need real time to finish,
		// not just looper ticks.
		long end = System.currentTimeMillis() + timeoutMillis;
		Intent intent = null;
		while (intent == null && System.currentTimeMillis() < end) {
			// Idling the main looper first runs any posted results, such as onPostExecute, that
			// may be what starts the next screen.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric hands each started intent out once, so an intent consumed here is not
			// seen again by a later call.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null)
				Thread.sleep(50);
		}
		if (intent == null)
			throw new AssertionError("no screen was started");
		// The screen class is loaded by the intent's component name, so only explicit intents
		// naming an activity class can be followed.
		Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, resume and makes the window visible, so the returned screen
		// is fully laid out.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The screen's name and the texts it shows, one per line, in layout order. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped together with its whole subtree, since its
		// children cannot show either.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// EditText is tested first because it is itself a TextView; other clickable TextViews,
			// such as buttons, report as "button".
			String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
			// An empty text falls back to the hint, so a field shows its prompt when nothing has
			// been typed.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			// Fields are always listed, even with no text and no hint (as "  [field] "); other
			// empty texts are dropped.
			if (shown != null && shown.length() > 0 || view instanceof EditText)
				out.append("  [").append(kind).append("] ").append(shown == null ? "" : shown).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), out);
		}
	}
}
