/*
 * Holds process-wide state in static fields: the shared helpers, the application Context, and
 * lists of recorded activities and async tasks. assertEnvironment must run from an Activity before
 * anything calls getAppContext, and it creates any helper that is null. clean cancels running
 * tasks and calls clean on the helpers. shutdown finishes the recorded activities, resets the
 * user, closes the network helper and can end the process.
 */
package com.norroro.kxg.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.weibo.net.Weibo;
import com.norroro.kxg.ds.MessageCenter;
import com.norroro.kxg.ds.SyncState;
import com.norroro.kxg.ds.UserConfig;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class _Runtime {

	public static String LocalCachePath = "";
	
	public static UserConfig User = new UserConfig();
	
	public static DatabaseHelper DB = null;
	
	public static NetworkHelper NET = new NetworkHelper();
	
	public static ImageHelper ImageLoader = new ImageHelper();
	
	public static MessageCenter MSG = new MessageCenter();
	
	private static Context _appContext = null;
	
	/**
	 * Soft references let an activity be collected while still listed; clearActivity skips entries
	 * whose referent is gone.
	 */
	private static ArrayList<SoftReference<Activity>> ACT_RECORDS = new ArrayList<SoftReference<Activity>>();
	
	private static ArrayList<AsyncTask> TASK_RECORDS = new ArrayList<AsyncTask>();
	
	public static void assertEnvironment(Activity act) {
		assertAppContext(act);
		FileHelper.assertCacheFolder(act);
		MiscHelper.getResolution(act);
		
		// DB starts null, so the first call creates it; the other helpers exist from class load
		// and are only recreated here if set to null.
		if (DB == null)
			DB = new DatabaseHelper();
		
		if (NET == null)
			NET = new NetworkHelper();
		
		if (ImageLoader == null)
			ImageLoader = new ImageHelper();
		
		if (MSG == null)
			MSG = new MessageCenter();
	}
	
	public static void clean() {
		cleanTask();
		
		if (DB != null)
			DB.clean();
		
		if (NET != null)
			NET.clean();
		
		if (ImageLoader != null)
			ImageLoader.clean();
	}
	
	public static void shutdown(boolean isKillProcess) {
		
		// On the first run this only stores the date. Later runs convert the millisecond gap to
		// seconds, so 3,000,000,000 ms gives 3,000,000 s, above 2592000, which deletes and resets
		// the date. Any exception is swallowed and shutdown continues.
		if (isKillProcess && LocalCachePath.length() > 0) {
			try {
				SyncState ss = new SyncState("clearcache");
				String lastDate  = ss.getSyncState();
				if (lastDate.length() == 0) {
					ss.LastSyncDate = DateTimeHelper.getDateTimeFormat(DateTimeHelper.Now());
					ss.setSyncState();
				}
				else {
					long timespan = (DateTimeHelper.Now().getTime() - DateTimeHelper.parseDateTime(lastDate).getTime()) / 1000;
					if (timespan > 2592000) {
						FileHelper.deleteFile("", "quit");
						ss.LastSyncDate = DateTimeHelper.getDateTimeFormat(DateTimeHelper.Now());
						ss.setSyncState();
					}
				}
			} catch (Exception e) {}
		}
		
		clearActivity();
		
		if (User != null)
			User.setDefaultValue();
		
		if (NET != null)
			NET.close();
		
		if (MSG != null)
			MSG.cancelTimer();
		
		Weibo.clearInstance();
		
		if (isKillProcess) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}
	
	public static void assertAppContext(Activity act) {
		// Only the first Context is kept; later calls change nothing.
		if (_appContext == null)
			_appContext = act.getApplicationContext();
	}
	public static Context getAppContext() {
		return _appContext;
	}

	
	public static void addActivity(Activity act) {
		if (ACT_RECORDS == null)
			ACT_RECORDS = new ArrayList<SoftReference<Activity>>();
		ACT_RECORDS.add(new SoftReference<Activity>(act));
	}
	public static void clearActivity() {
		if (ACT_RECORDS != null) {
			for (SoftReference<Activity> ref : ACT_RECORDS) {
				Activity activity = ref.get();
				if (activity != null) {
					MiscHelper.printLog("% FINISH ACTIVITY: " + activity.getLocalClassName());
					activity.finish();
				}
			}
			ACT_RECORDS.clear();
		}
	}
	
	
	public static void addTask(AsyncTask task) {
		if (TASK_RECORDS == null)
			TASK_RECORDS = new ArrayList<AsyncTask>();
		TASK_RECORDS.add(task);
	}
	// 清理异步处理任务
	private static void cleanTask() {
		if (TASK_RECORDS != null) {
			try {
				for (AsyncTask task : TASK_RECORDS) {
					// Only RUNNING tasks are cancelled, with interruption, while other tasks are
					// just dropped by clear(). If anything throws, the error is logged and the
					// list keeps its entries.
					if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
						MiscHelper.printLog("### CANCEL TASK: " + task.getClass().getName());
						task.cancel(true);
					}
				}
				TASK_RECORDS.clear();
			}
			catch (Exception ex) {
				MiscHelper.printError("clean task", ex);
			}
		}
	}
}
