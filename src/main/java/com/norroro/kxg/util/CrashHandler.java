/*
 * Process-wide crash hook. One shared instance is bound as the default handler for uncaught
 * exceptions. It logs each crash and then passes it to the handler that was in place when it was
 * bound.
 */
package com.norroro.kxg.util;

/**
 * Default handler for uncaught exceptions. It logs the exception and hands it on to the handler
 * that was the default before it, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler _instance = null;
	private Thread.UncaughtExceptionHandler _defaultHandler = null;	// 被替换的原处理器
	
	
	private CrashHandler() {
	}
	
	
	public static synchronized CrashHandler getInstance() {
		if (_instance == null) {
			_instance = new CrashHandler();
		}
		return _instance;
	}
	
	
	/**
	 * Runs every time the splash screen is created, so a second call must not save this handler as
	 * the one it replaced: that would hand every crash back to itself forever.
	 */
	public synchronized void BindHandler() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			_defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}
	
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logging is wrapped so that a failure while logging still lets the crash reach the
		// previous handler.
		try {
			// A Throwable that is not an Exception, such as an Error, is wrapped so the logger's
			// Exception parameter can take it.
			MiscHelper.printError("uncaught exception in thread " + thread.getName(), ex instanceof Exception ? (Exception) ex : new Exception(ex));
		} catch (Throwable t) {
		}
		
		if (_defaultHandler != null && _defaultHandler != this) {
			_defaultHandler.uncaughtException(thread, ex);
		} else {
			// Android always has a default handler. Without one (a plain JVM) the thread just ends,
			// as it would with no handler at all.
			ex.printStackTrace();
		}
	}
	
}
