/*
 * Checks that what the gateway pushes reaches the open screens. loginAndConnect logs in and builds
 * the KeepConnectService that MainAct asked for from its recorded start intent. It then waits on
 * the gateway's push-client count and on NioSocketClient log lines until the first UUID is sent.
 * Tests then fire gateway events such as a sensor trigger, a device going offline or a restart,
 * and poll the home grid, the device list or an open dialog until they follow. The home activity
 * and the service controller are the shared state; push stays null in tests that never call
 * startPush.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.dravitia.activity.MainAct;
import com.dravitia.http.KeepConnectServiceHelper2;
import com.dravitia.service.KeepConnectService;
import com.dravitia.service.KeepConnectService2;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import standin.gateway.StandInGateway;

/**
 * Status pushed by the gateway: KeepConnectService, which MainAct starts in local mode, reads the
 * stand-in's push; AlarmNotificationManager and MainAct's TcpDataReceiver hand it to the open page.
 */
public class StatusPushTest extends AppRun {

	private MainAct home;
	/**
	 * Set by startPush and kept so a test can destroy the running service itself.
	 */
	private ServiceController<KeepConnectService> push;

	/** Logs in and runs the KeepConnectService that MainAct asked for, as the system would. */
	private void loginAndConnect() {
		home = login("admin", "admin123");
		startPush();
		// Both waits together mean the socket is accepted and 发送UUID成功 is logged, so gateway
		// events fired next find the app connected.
		waitFor(() -> gateway.pushClients() > 0);
		waitUuidsSent(1);
	}

	/**
	 * Takes started-service intents in order, dropping each, until it reaches the
	 * KeepConnectService one. If none is queued, started becomes null and the loop throws. The
	 * controller then runs create and one onStartCommand with flags 0 and start id 1.
	 */
	private void startPush() {
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(KeepConnectService.class.getName()));
		push = Robolectric.buildService(KeepConnectService.class, started).create().startCommand(0, 1);
	}

	/**
	 * ShadowLog keeps entries until cleared, so this count of exact NioSocketClient messages grows
	 * over the whole test unless ShadowLog.clear() has run.
	 */
	private static int logged(String msg) {
		return (int) ShadowLog.getLogsForTag("NioSocketClient").stream().filter(l -> msg.equals(l.msg)).count();
	}

	/**
	 * n is a running total: after one reconnect a test waits for 2, not 1.
	 */
	private static void waitUuidsSent(int n) {
		waitFor(() -> logged("发送UUID成功") >= n);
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
		// The pushed change is handled asynchronously, so the grid is polled rather than read
		// once.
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
		// Only the gateway's online flag changes; the list must drop and regain the row with no
		// action in the app.
		waitFor(() -> !texts(screen).contains("客厅灯"));
		gateway.gateway.setOnline(101, true);
		waitFor(() -> texts(screen).contains("客厅灯"));
	}

	@Test
	public void afterTheGatewayRestartsTheAppConnectsAgainWithOneHeartbeatAndOneCheck() throws Exception {
		loginAndConnect();
		idle(45000); // the first heartbeat goes out and is answered
		// The real sleep gives the socket exchange wall-clock time to finish before the gateway is
		// stopped.
		Thread.sleep(2000);
		gateway.stop();
		gateway = StandInGateway.start("stubs/gateway/seed.json");
		// The app must first log 端口关闭成功, which shows it noticed that the old connection closed.
		waitFor(() -> logged("端口关闭成功") > 0);
		// the next check, due a minute after the UUID, connects again before the next heartbeat
		waitFor(() -> {
			idle(1000);
			return gateway.pushClients() > 0;
		});
		waitUuidsSent(2);
		// From here the counts cover only the next 63 seconds, which must hold exactly one 心跳测试...
		// and one 长连接存在.
		ShadowLog.clear();
		idle(63000);
		Thread.sleep(3000);
		assertEquals(1, logged("心跳测试..."));
		assertEquals(1, logged("长连接存在"));
	}

	@Test
	public void aPushConnectionRefusedAtFirstIsReportedAndOpenedOnceTheGatewayIsBack() throws Exception {
		home = login("admin", "admin123");
		// The gateway is down before the service starts, so the first UUID send fails and is
		// logged with the 发送UUID失败 prefix.
		gateway.stop();
		startPush();
		waitFor(() -> ShadowLog.getLogsForTag("NioSocketClient").stream().anyMatch(l -> l.msg.startsWith("发送UUID失败")));
		gateway = StandInGateway.start("stubs/gateway/seed.json");
		waitFor(() -> {
			idle(1000);
			return gateway.pushClients() > 0;
		});
		waitUuidsSent(1);
	}

	@Test
	public void afterTheGatewayRestartsItsPushesReachTheAppAgainUntilTheServiceStops() throws Exception {
		loginAndConnect();
		gateway.stop();
		gateway = StandInGateway.start("stubs/gateway/seed.json");
		waitFor(() -> {
			idle(1000);
			return gateway.pushClients() > 0;
		});
		gateway.gateway.sensor(201, 1); // its trigger switches 客厅灯 on
		waitFor(() -> grid().contains("开/开"));

		// beats is taken before the wait, so the wait ends on the first heartbeat sent after the
		// reconnect.
		int beats = logged("发送心跳测试成功");
		waitFor(() -> {
			idle(500);
			return logged("发送心跳测试成功") > beats;
		});
		push.destroy(); // before the gateway's answer to that heartbeat is read
		waitFor(() -> gateway.pushClients() == 0);
		// After more than a minute of scheduled time no push client may have appeared, so the
		// destroyed service must not connect again.
		idle(61000);
		Thread.sleep(3000);
		assertEquals(0, gateway.pushClients());
	}

	@Test
	public void theDataBroadcastOfAnotherInstalledAppIsNotTaken() throws Exception {
		login("admin", "admin123");
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The broadcast is sent from a context of another installed package; device 101 staying
		// among the user devices shows it had no effect.
		Intent offline = new Intent("com.smartphone.action.TCP_DATA");
		offline.putExtra("type", 2);
		offline.putExtra("tcp_data", "{\"id\":101,\"name\":\"客厅灯\"}");
		app.createPackageContext("com.example.other", 0).sendBroadcast(offline);
		idle(100);
		assertTrue(app.getSystemSettingRelated().getUserDevices().stream().anyMatch(d -> d.getId() == 101));
	}

	@Test
	public void theBindingHelperGetsTheServiceItStarts() {
		// each keep-connect service binds as the system would bind it
		for (Class<? extends Service> type : Arrays.asList(KeepConnectService.class, KeepConnectService2.class)) {
			ComponentName name = new ComponentName(app, type);
			// Each Intent naming the component gets that service's own binder, so the helper's
			// bindService calls are answered.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
					Robolectric.buildService(type).get().onBind(null));
		}
		KeepConnectServiceHelper2 helper = KeepConnectServiceHelper2.getInstance(app, app);
		helper.startService();
		// Idling with no delay runs what is queued, so the bind callbacks reach the helper before
		// isRunning is checked.
		idle(0);
		assertTrue(helper.isRunning());
		helper.stopService();
	}
}
