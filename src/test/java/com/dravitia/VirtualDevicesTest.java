/*
 * Opens the device list and taps three devices that open screens of their own. Q Air opens
 * PMIActivity, WIFI摄像头 starts DemoMainActivity, and Q蝶 opens InfraredModelUserActivity, where a
 * model is added by choosing one item in each of three successive dialogs.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dravitia.activity.InfraredModelUserActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.activity.PMIActivity;
import com.example.netsdkdemo.DemoMainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VirtualDevicesTest extends AppRun {

	@Test
	public void theCameraTheQAirAndTheRemoteOpenTheirScreensFromTheDeviceList() {
		MainAct home = login("admin", "admin123");
		View screen = home.getWindow().getDecorView();
		openMenuRow(home, "设备控制");

		assertTrue(texts(screen).toString(), tap(screen, "Q Air"));
		PMIActivity air = next(home, PMIActivity.class);
		assertEquals(Arrays.asList("Q Air", "空气质量：正常"), texts(air.getWindow().getDecorView()));

		assertTrue(tap(screen, "WIFI摄像头"));
		assertEquals(DemoMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		assertTrue(tap(screen, "Q蝶"));
		InfraredModelUserActivity remote = next(home, InfraredModelUserActivity.class);
		View models = remote.getWindow().getDecorView();
		assertFalse(texts(models).contains("电视机 创维 26L98PW"));
		remote.findViewById(R.id.add_btn).performClick();
		// Each choice opens the next dialog, so the looper is idled before the latest one is read.
		for (String choice : new String[] {"电视机", "创维", "26L98PW"}) {
			idle(100);
			assertTrue(choice, tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), choice));
		}
		idle(100);
		assertTrue(texts(models).contains("电视机 创维 26L98PW"));
	}
}
