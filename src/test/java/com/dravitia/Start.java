/*
 * Prints the visible texts of the MobileAgent screen, then logs in with the start.user and
 * start.password system properties (each empty when unset). It then prints the home screen's texts
 * or, when login gives no MainAct, the latest toast.
 */
package com.dravitia;

import com.dravitia.activity.MainAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * README's Start (not a test: surefire runs it only when named): the gateway stand-in, then the
 * app as Robolectric starts it. It logs in with -Dstart.user and -Dstart.password and prints the
 * visible texts of each screen it reaches.
 */
public class Start extends AppRun {

	@Test
	public void start() {
		System.out.println("MobileAgent: " + texts(Robolectric.setupActivity(MobileAgent.class).getWindow().getDecorView()));
		MainAct home = login(System.getProperty("start.user", ""), System.getProperty("start.password", ""));
		if (home == null) {
			System.out.println("MobileAgent: " + ShadowToast.getTextOfLatestToast());
		} else {
			System.out.println("MainAct: " + texts(home.getWindow().getDecorView()));
		}
	}
}
