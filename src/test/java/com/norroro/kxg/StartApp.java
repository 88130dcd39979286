package com.norroro.kxg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host: runs the launcher screen and prints the screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(act_01_splash.class).setup();
		System.out.println(Screens.describe(Screens.next(10000)));
	}
}
