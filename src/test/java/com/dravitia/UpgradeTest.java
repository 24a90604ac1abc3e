/*
 * Follows the version check from the 系统配置 page. It covers the offer dialog when the gateway's
 * version is newer, the download run by UpgradeService and the installer intent for the saved
 * file. It also covers the up-to-date toast and the case where the home screen closes before the
 * answer is shown. Services and activities the app starts are built by hand from the intents it
 * recorded, so each step waits until the previous one has recorded its intent.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.dravitia.activity.MainAct;
import com.dravitia.activity.UpgradeActivity;
import com.dravitia.service.UpgradeService;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UpgradeTest extends AppRun {

	/** Opens the menu row and returns the screen. */
	private View menuRow(MainAct home, String row) {
		View screen = home.getWindow().getDecorView();
		home.findViewById(R.id.btn_more).performClick();
		idle(500);
		assertTrue(tap(screen, row));
		idle(500);
		return screen;
	}

	private void checkForUpgrade(MainAct home) {
		assertTrue(tap(menuRow(home, "系统配置"), "版本升级"));
		// The answer comes asynchronously as either a toast or a dialog, so either one ends the
		// wait.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
		MainAct home = login("admin", "admin123");
		checkForUpgrade(home);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(offer).getTitle().toString());
		assertEquals("修复若干问题", shadowOf(offer).getMessage().toString());
		// Clearing earlier starts makes the next started service the one triggered by the offer's
		// button.
		shadowOf(app).clearStartedServices();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);

		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(UpgradeService.class, service).create().startCommand(0, 1);
		// The activity the service starts is built from its recorded intent once that intent
		// appears.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		// A new dialog, not the offer, marks the end of the download.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件下载完成!", shadowOf(done).getMessage().toString());
		File apk = new File(Environment.getExternalStorageDirectory(), "dravitia.apk");
		assertEquals(32768, apk.length());

		// Confirming must start an ACTION_VIEW with the package-archive type that points at the
		// saved file.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		Intent install = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void theSameVersionIsReportedUpToDateAndAboutShowsIt() throws Exception {
		((JSONObject) ReflectionHelpers.getField(gateway.gateway, "upgrade")).put("version", "1.0.0");
		MainAct home = login("admin", "admin123");
		checkForUpgrade(home);
		assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertTrue(texts(menuRow(home, "关于")).contains("版本号:1.0.0"));
	}

	@Test
	public void aCheckAnsweredAfterTheHomeScreenClosedShowsNothing() {
		MainAct home = login("admin", "admin123");
		assertTrue(tap(menuRow(home, "系统配置"), "版本升级"));
		// the answer is in, and the system closes the screen before it is shown
		AtomicBoolean answered = new AtomicBoolean();
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
		// tasks queued before it. The loop parks 10 ms at a time until then.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
		while (!answered.get()) {
			LockSupport.parkNanos(10000000L);
		}
		// The activity is closed before the main looper runs anything further, and idling
		// afterwards must bring up no dialog.
		main.pause().stop().destroy();
		main = null;
		idle(100);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
