package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dravitia.activity.InfraredModelUserActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.activity.PMIActivity;
import com.example.netsdkdemo.DemoMainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class VirtualDevicesTest extends AppRun {

	@Test
	public void theCameraTheQAirAndTheRemoteOpenTheirScreensFromTheDeviceList() {
		MainAct home = login("admin", "admin123");
		View screen = home.getWindow().getDecorView();
		home.findViewById(R.id.btn_more).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(tap(screen, "设备控制"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertTrue(texts(screen).toString(), tap(screen, "Q Air"));
		PMIActivity air = Robolectric.buildActivity(PMIActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList("Q Air", "空气质量：正常"), texts(air.getWindow().getDecorView()));

		assertTrue(tap(screen, "WIFI摄像头"));
		assertEquals(DemoMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		assertTrue(tap(screen, "Q蝶"));
		InfraredModelUserActivity remote = Robolectric.buildActivity(InfraredModelUserActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		View models = remote.getWindow().getDecorView();
		assertFalse(texts(models).contains("电视机 创维 26L98PW"));
		remote.findViewById(R.id.add_btn).performClick();
		for (String choice : new String[] {"电视机", "创维", "26L98PW"}) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(choice, tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), choice));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(texts(models).contains("电视机 创维 26L98PW"));
	}
}
