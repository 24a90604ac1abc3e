/*
 * Tests the alarm features end to end through AppRun's helpers: the alarm page, push
 * notifications, the alarm settings, device online and offline notices and the network fault
 * notice. The test drives the gateway object, where sensor fires a sensor and setOnline changes a
 * device, and pushClients counts the app's push connections. Results are read from screen texts,
 * notification 110, started services and the alarm table.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.activity.AlarmSetupActivity;
import com.dravitia.activity.MainAct;
import com.dravitia.model.AlarmInfo;
import com.dravitia.service.DeviceOfflineDialogService;
import com.dravitia.service.DeviceOnlineDialogService;
import com.dravitia.service.KeepConnectService;
import com.dravitia.service.NetworkFaultService;
import com.dravitia.service.OpenAlarmInfoPageService;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AlarmsTest extends AppRun {

	/** A finger drags the list down by dy pixels from its top and lets go. */
	private static void pullDown(View list, int dy) {
		// All events share one timestamp. For dy 400 the step is 100, so the moves go to y 10,
		// 110, 210, 310 and 410 before the finger lifts at 410; dy must be at least 4 for the step
		// to be positive.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 10 + dy; y += dy / 4) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}

	@Test
	public void theAlarmPageListsTheGatewaysRecordsAndAPullDownReloadsThem() throws Exception {
		MainAct home = login("admin", "admin123");
		openMenuRow(home, "报警信息");
		View root = home.getWindow().getDecorView();
		// 报警恢复 showing is taken as the sign that the records have arrived.
		waitFor(() -> texts(root).contains("报警恢复"));
		List<String> shown = texts(root);
		assertTrue(shown.toString(), shown.contains("门磁") && shown.contains("2024-05-01 08:05:00"));
		// Sensor 201 reports 1, so the reload has a new record to fetch.
		gateway.gateway.sensor(201, 1);
		pullDown(home.findViewById(R.id.xListView), 400);
		waitFor(() -> Collections.frequency(texts(root), "门磁") == 3);
		// Three 门磁 entries mean the new record arrived, and the entry after the first 门磁 reads 报警,
		// so the newest record leads the list.
		assertEquals("报警", texts(root).get(texts(root).indexOf("门磁") + 1));
	}

	@Test
	public void leavingTheAlarmPageWhileItReloadsShowsTheNextPage() throws Exception {
		MainAct home = login("admin", "admin123");
		openMenuRow(home, "报警信息");
		View root = home.getWindow().getDecorView();
		waitFor(() -> texts(root).contains("报警恢复"));
		// the reload waits for the gateway while the user closes its dialog and leaves
		synchronized (gateway.gateway) {
			pullDown(home.findViewById(R.id.xListView), 400);
			// idle(600) lets the reload start and block on the gateway's lock before the dialog is
			// closed.
			idle(600);
			press(dialog().findViewById(R.id.close));
			openMenuRow(home, "关于");
		}
		// Leaving the synchronized block frees the gateway, so its reply comes after the page has
		// changed; settle lets that reply be handled.
		settle();
		// and leaves before a pulled reload starts
		openMenuRow(home, "报警信息");
		waitFor(() -> texts(root).contains("报警恢复"));
		pullDown(home.findViewById(R.id.xListView), 400);
		openMenuRow(home, "关于");
		idle(1000);
		// A second after leaving, the title must still read 关于: neither late reload may bring the
		// alarm page back.
		assertEquals("关于", ((TextView) home.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anArmedSensorsAlarmIsNotifiedStoredAndAnimatedAndItsNotificationOpensTheAlarmPage() throws Exception {
		MainAct home = login("admin", "admin123");
		Notification notification = alarm(201);
		assertEquals("门磁", shadowOf(notification).getContentTitle());
		// The tag start on btn_alarm marks the alarm animation as running.
		assertEquals("start", home.findViewById(R.id.btn_alarm).getTag());
		AlarmInfo stored = storedAlarms().get(0);
		assertEquals(201, stored.getDeviceId());
		assertEquals("报警", stored.getAlarmInfo());
		// the user taps the notification
		Robolectric.buildService(OpenAlarmInfoPageService.class, shadowOf(notification.contentIntent).getSavedIntent())
				.create().startCommand(0, 1);
		View root = home.getWindow().getDecorView();
		// Starting the service with the notification's saved intent must switch the home screen to
		// the alarm page.
		waitFor(() -> texts(root).contains("报警恢复"));
		assertEquals("报警信息", ((TextView) home.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theAlarmSettingsSilenceTheSoundAndSetHowOftenItVibrates() throws Exception {
		MainAct home = login("admin", "admin123");
		AlarmSetupActivity setup = openAlarmSettings(home);
		View screen = setup.getWindow().getDecorView();
		// One click turns the push sound off, checked later as a null notification sound.
		setup.findViewById(R.id.switch_push_sound).performClick();
		assertTrue(tap(screen, "提醒次数"));
		// Idling the main looper lets the tap's dialog be created, so getLatestDialog finds it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog times = ShadowDialog.getLatestDialog();
		// a count too large to store is refused
		((EditText) times.findViewById(R.id.scene_name)).setText("99999999999");
		assertTrue(tap(times.getWindow().getDecorView(), "确定"));
		// 99999999999 exceeds the int maximum 2147483647, so the count is refused with this toast.
		assertEquals("请提醒次数!", toast());
		assertTrue(tap(screen, "提醒次数"));
		shadowOf(Looper.getMainLooper()).idle();
		times = ShadowDialog.getLatestDialog();
		((EditText) times.findViewById(R.id.scene_name)).setText("2");
		assertTrue(tap(times.getWindow().getDecorView(), "确定"));
		assertTrue(texts(screen).contains("2"));
		Notification notification = alarm(201);
		assertNull(notification.sound);
		// The pattern alternates wait and buzz in milliseconds: after 10 ms a 1000 ms buzz, then
		// 30000 ms later a second one, giving one buzz per count of 2.
		assertArrayEquals(new long[] {10, 1000, 30000, 1000}, notification.vibrate);
	}

	@Test
	public void withAlarmNotificationsOffTheOtherSettingsHideAndAnAlarmIsOnlyStored() throws Exception {
		MainAct home = login("admin", "admin123");
		AlarmSetupActivity setup = openAlarmSettings(home);
		setup.findViewById(R.id.switch_push_open).performClick();
		assertEquals(Arrays.asList("防区设置", "报警通知"), texts(setup.getWindow().getDecorView()));
		runService(KeepConnectService.class);
		waitFor(() -> gateway.pushClients() == 1);
		gateway.gateway.sensor(201, 1);
		waitFor(() -> storedAlarms().size() == 1);
		idle(1000);
		// After a second's grace, notification 110 must still be absent.
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(110));
	}

	@Test
	public void aDeviceGoingOfflineAndComingBackIsNoticed() throws Exception {
		login("admin", "admin123");
		runService(KeepConnectService.class);
		waitFor(() -> gateway.pushClients() == 1);
		gateway.gateway.setOnline(202, false);
		// Taking device 202 offline must make the app start a service; that pending start is then
		// run by hand to show the dialog.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runService(DeviceOfflineDialogService.class);
		assertEquals("温湿度掉线", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		gateway.gateway.setOnline(202, true);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runService(DeviceOnlineDialogService.class);
		// Coming back is reported through DeviceOnlineDialogService, which words it as a new
		// device.
		assertEquals("新增设备：温湿度", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void losingTheNetworkShowsOneFaultNoticeUntilItIsConfirmedOrCancelled() {
		login("admin", "admin123");
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network, the connectivity broadcast must make the app start
		// NetworkFaultService; idling the looper delivers the broadcast first.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runService(NetworkFaultService.class);
		AlertDialog fault = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请确定网络连接正常?", shadowOf(fault).getMessage().toString());
		assertTrue(fault.isShowing());
		// a second start while it shows adds none
		ShadowAlertDialog.reset();
		app.startService(new Intent(app, NetworkFaultService.class));
		runService(NetworkFaultService.class);
		// reset cleared the latest dialog, so null here shows the second start added nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Confirming closes the notice, so the next start shows it again.
		fault.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.startService(new Intent(app, NetworkFaultService.class));
		runService(NetworkFaultService.class);
		fault = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(fault);
		// put away with the back key, it shows again at the next start too
		fault.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fault.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(fault.isShowing());
		ShadowAlertDialog.reset();
		app.startService(new Intent(app, NetworkFaultService.class));
		runService(NetworkFaultService.class);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Reaches the alarm settings through the 系统配置 menu row and its 防区设置 entry; next returns the
	 * AlarmSetupActivity that the tap started.
	 */
	private AlarmSetupActivity openAlarmSettings(MainAct home) {
		openMenuRow(home, "系统配置");
		assertTrue(tap(home.getWindow().getDecorView(), "防区设置"));
		return next(home, AlarmSetupActivity.class);
	}

	/** The sensor of that id alarms while the app holds its push connection: the notification shown. */
	private Notification alarm(int sensor) throws Exception {
		// The sensor fires only after pushClients reaches 1, so the push has a connection to
		// arrive on; the result is notification 110.
		runService(KeepConnectService.class);
		waitFor(() -> gateway.pushClients() == 1);
		gateway.gateway.sensor(sensor, 1);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(notifications).getNotification(110) != null);
		return shadowOf(notifications).getNotification(110);
	}

	/** The alarms that the app stored, newest first. */
	private List<AlarmInfo> storedAlarms() {
		// Open and close are paired in try/finally, so the shared connection's count returns to
		// where it was even when the query throws.
		DataBaseManager db = DataBaseManager.getInstance(MySQLiteOpenHelper.getInstance(app, Constants.DB_VERSION));
		try {
			return DBUtils.queryAlarmInfo(db.openDatabase(), -1, -1);
		} finally {
			db.closeDatabase();
		}
	}
}
