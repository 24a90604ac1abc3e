/*
 * Checks the two ways the app ends its process: logging out from the more sheet, and a request
 * answered with a session the gateway no longer knows. atExit installs a SecurityManager that
 * turns System.exit into an exception while it idles the main looper. The test process therefore
 * survives the call and can check the gateway's state at that very moment.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.view.View;

import com.dravitia.activity.MainAct;

import java.security.Permission;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ExitTest extends AppRun {

	@Test
	public void theExitSheetLogsOutAtTheGatewayAndTheAppLeaves() {
		MainAct home = login("admin", "admin123");
		// Read before the logout, so the gateway can be asked about this session afterwards.
		final String session = app.getmUser().getSessionId();
		home.findViewById(R.id.btn_more).performClick();
		idle(100);
		assertTrue(tap(home.getWindow().getDecorView(), "退出登录"));
		idle(100);
		View sheet = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertTrue(texts(sheet).contains("确定退出？"));
		// the gateway answers only once this block ends: the app waits for the logout
		synchronized (gateway.gateway) {
			assertTrue(tap(sheet, "退出登录"));
			// While the logout is unanswered the app does not exit, though the home page is
			// already finishing.
			assertFalse(exits());
			assertTrue(home.isFinishing());
		}
		// and the process ends only once the gateway has dropped the session
		assertTrue(atExit(() -> gateway.gateway.handle("GetSystemUpdateTime", "", session).contains("\"success\":0")));
	}

	@Test
	public void aSessionTheGatewayNoLongerKnowsRestartsTheAppAtTheLoginScreen() {
		MainAct home = login("admin", "admin123");
		// The session is dropped at the gateway directly, without the app knowing.
		gateway.gateway.handle("Logout", "", app.getmUser().getSessionId());
		// the next request, here the alarm page's, is answered error 99
		home.findViewById(R.id.btn_alarm).performClick();
		assertTrue(atExit(() -> true));
		assertTrue(home.isFinishing());
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Before exiting, the app has scheduled an alarm whose intent starts MobileAgent.
		assertEquals(MobileAgent.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Idles the main looper with System.exit trapped until the app calls it (20 s at most), and
	 * tells what check said at that moment.
	 */
	private static boolean atExit(BooleanSupplier check) {
		boolean[] seen = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The check runs at the moment of the exit call, and the exception stops the exit.
				seen[0] = check.getAsBoolean();
				throw new SecurityException("System.exit");
			}
		});
		try {
			// Every 50 ms the queued main-thread tasks run; an exit among them throws out of
			// idle(), which ends the wait. After 20 s with no exit the call fails.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; LockSupport.parkNanos(50000000L)) {
				try {
					shadowOf(Looper.getMainLooper()).idle();
				} catch (SecurityException e) {
					return seen[0];
				}
			}
			throw new AssertionError("no exit");
		} finally {
			// Removed even on failure, so that exits elsewhere are not trapped.
			System.setSecurityManager(null);
		}
	}
}
