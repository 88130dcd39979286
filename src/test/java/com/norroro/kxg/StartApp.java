/*
 * Starts the app against the stub backend and prints the first screen the launcher leads to, with
 * its texts in layout order.
 */
package com.norroro.kxg;

import backend.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: starts the stub backend on loopback, points the app at it, runs the launcher
 * screen and prints the screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The port comes from the kxg.port system property, falling back to 0, which picks any
		// free port.
		StubServer server = new StubServer(Integer.getInteger("kxg.port", 0));
		System.setProperty("kxg.server", server.url());
		System.setProperty("kxg.qq.graph", server.qq().url());
		System.setProperty("kxg.sina.api", server.sina().url());
		try {
			Robolectric.buildActivity(act_01_splash.class).setup();
			System.out.println(Screens.describe(Screens.next(10000)));
		} finally {
			server.stop();
		}
	}
}
