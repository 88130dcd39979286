/*
 * Static helpers used across the app: they cache the screen metrics once from an Activity, add
 * device and build details to an outgoing request's extra parameters, show short toasts, parse
 * integers with a fallback, hide the soft keyboard, vibrate, and write debug logs only while DEBUG
 * is set. Most helpers reach system services through _Runtime.getAppContext(), so that context
 * must exist before they are called. putMobileInformation reports the width and height stored by
 * getResolution, so it sends 0*0 until getResolution has run.
 */
package com.norroro.kxg.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norroro.kxg.ds.VersionUpdate;

public class MiscHelper {
	public static final int CurrentStatusBarHeight = 25;
	public static float CurrentDensity = 0f;
	public static int CurrentWidthInPixel = 0;
	public static int CurrentHeightInPixel = 0;
	public static final float MaxSupportDensity = 2f;
	private static final int VibrateTime = 30;
	public static boolean DEBUG = false;

	public static final String MarketCode_WEBSITE = ",web";
	public static final String MarketCode_EOE = ",eoe";
	public static final String MarketCode_ANZHI = ",zhi";
	public static final String MarketCode_APPHUI = ",hui";
	public static final String MarketCode_360 = ",360";
	public static final String MarketCode_91 = ",91";
	public static final String MarketCode_MUMAYI = ",mayi";
	public static final String MarketCode_NETEASE = ",nete";
	public static final String MarketCode_BAIDU = ",bidu";
	public static final String MarketCode_NDUOA = ",nduo";
	public static final String MarketCode_MEIZU = ",meiz";
	public static final String MarketCode_MIZHUAN = ",z";
	public static final String MarketCode_ANZHUO = ",zhuo";

	public interface SomethingListener {
		public boolean doSomething(Object param);
	}

	public static void getResolution(Activity act) {
		// CurrentDensity acts as the "already measured" flag. Metrics are read only on the first
		// call, so a later rotation or another Activity never refreshes the stored width and
		// height.
		if (CurrentDensity==0f) {
			DisplayMetrics metric = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metric);
			CurrentDensity = metric.density;
			CurrentWidthInPixel = metric.widthPixels;
			CurrentHeightInPixel = metric.heightPixels;
		}
	}

	public static void putMobileInformation(NetworkHelper.SendData send) {
		send.OtherParams.put("mobile_model", android.os.Build.MODEL);
		send.OtherParams.put("mobile_os_version", "Android " + android.os.Build.VERSION.RELEASE);
		// For example, a 480 by 800 screen is sent as "480*800".
		send.OtherParams.put("mobile_resolution", String.valueOf(CurrentWidthInPixel) + "*" + String.valueOf(CurrentHeightInPixel));
		String tmp = String.valueOf(VersionUpdate.getCurrentVersion().VersionCode);
		// The version code has the market suffix appended with no separator added here, because
		// the constant carries its own leading comma. Version 12 is sent as "12" followed by
		// MarketCode_BAIDU.
		send.OtherParams.put("kaixinguo_version", tmp + MarketCode_BAIDU);
	}

	public static void showNews(int newsResId) {
		Toast.makeText(_Runtime.getAppContext(), newsResId, ToastShowTime).show();
	}

	public static void showNews(String news) {
		Toast.makeText(_Runtime.getAppContext(), news, ToastShowTime).show();
	}

	public static int parseInt(String original, int defaultValue) {
		int retval = defaultValue;
		// Null, empty and unparsable text all give defaultValue, and so does a number beyond int
		// range, since the parse exception is swallowed. For example, parseInt("abc", 5) returns 5
		// and parseInt("42", 5) returns 42.
		if (original != null && original.length() > 0) {
			try {
				retval = Integer.parseInt(original);
			} catch (Exception e) {
			}
		}
		return retval;
	}

	public static void closeSoftKeyboard(IBinder windowId) {
		InputMethodManager mgr = (InputMethodManager) _Runtime.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowId, 0);
	}

	public static void Vibrate() {
		Vibrator mgr = (Vibrator) _Runtime.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		mgr.vibrate(VibrateTime);
	}

	public static void printLog(String info) {
		if (DEBUG) {
			Log.d("开心果", info);
		}
	}

	/**
	 * The text goes through printLog, so nothing is written unless DEBUG is true. A null message
	 * is replaced by a fixed placeholder, giving text such as "***ERROR: upload -> <message>".
	 */
	public static void printError(String operation, Exception e) {
		String errorinfo = "***ERROR: ";
		errorinfo += operation + " -> ";
		errorinfo += (e.getLocalizedMessage() == null ? "oh no message" : e.getLocalizedMessage());
		printLog(errorinfo);
	}

	/**
	 * Passed as the duration argument to Toast.makeText by both showNews overloads.
	 */
	private static final int ToastShowTime = 800;

}
