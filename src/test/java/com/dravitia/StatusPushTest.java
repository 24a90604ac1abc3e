package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dravitia.activity.MainAct;
import com.dravitia.service.KeepConnectService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Status pushed by the gateway: KeepConnectService, which MainAct starts in local mode, reads the
 * stand-in's push; AlarmNotificationManager and MainAct's TcpDataReceiver hand it to the open page.
 */
public class StatusPushTest extends AppRun {

	private MainAct home;

	/** Logs in and runs the KeepConnectService that MainAct asked for, as the system would. */
	private void loginAndConnect() {
		home = login("admin", "admin123");
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(KeepConnectService.class.getName()));
		Robolectric.buildService(KeepConnectService.class, started).create().startCommand(0, 1);
		waitFor(() -> gateway.pushClients() > 0);
	}

	private List<String> grid() {
		return texts(home.findViewById(R.id.top_device_gridView));
	}

	@Test
	public void aSensorTriggerRunByTheGatewayShowsOnTheHomeGridAndTheOpenDeviceDialog() throws Exception {
		loginAndConnect();
		assertTrue(tap(home.getWindow().getDecorView(), "客厅灯"));
		View device = dialog();
		assertTrue(texts(device).contains("全开"));

		gateway.gateway.sensor(201, 1); // its trigger switches 客厅灯 on
		waitFor(() -> grid().contains("开/开"));
		assertEquals(Arrays.asList("客厅灯", "开/开", "回家"), grid());
		assertTrue(texts(device).toString(), texts(device).contains("全关"));
	}

	@Test
	public void aDeviceThatGoesOfflineLeavesTheDeviceListAndComesBackWithIt() throws Exception {
		loginAndConnect();
		View screen = home.getWindow().getDecorView();
		openMenuRow(home, "设备控制");
		assertTrue(texts(screen).contains("客厅灯"));

		gateway.gateway.setOnline(101, false);
		waitFor(() -> !texts(screen).contains("客厅灯"));
		gateway.gateway.setOnline(101, true);
		waitFor(() -> texts(screen).contains("客厅灯"));
	}
}
