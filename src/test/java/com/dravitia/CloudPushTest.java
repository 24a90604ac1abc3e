/*
 * Checks that the gateway's push channel brings a triggered alarm to the app after a login that
 * the preferences mark as remote. remoteLogin writes the gateway key and login mode before logging
 * in. alarmNotified then triggers sensor 201 at the gateway and polls for notification 110. The
 * second test fires the keep-alive alarm receiver and runs the service that it starts, which must
 * end up holding the gateway's only push connection.
 */
package com.dravitia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravitia.activity.MainAct;
import com.dravitia.broadcast.AlarmCloudReceiver;
import com.dravitia.service.CloudConnectService;

import org.junit.Test;

public class CloudPushTest extends AppRun {

	private MainAct remoteLogin() {
		// left so by the gateway key setup and an earlier remote login
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gwk", "GWK0001").putInt("login_mode", 1).commit();
		MainAct home = login("guest", "guest123");
		assertNotNull(home);
		return home;
	}

	private Notification alarmNotified() throws Exception {
		// The push arrives on another thread, so the notification is polled for rather than read
		// at once.
		gateway.gateway.sensor(201, 1);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(notifications).getNotification(110) != null);
		return shadowOf(notifications).getNotification(110);
	}

	@Test
	public void afterARemoteLoginTheCloudRelaysPushBringsTheAlarm() throws Exception {
		MainAct home = remoteLogin();
		// Waiting for the subscriber first matters: a sensor triggered before the app has
		// connected would not be pushed to it.
		waitFor(() -> gateway.pushClients() == 1);
		assertEquals("门磁", shadowOf(alarmNotified()).getContentTitle());
		// The home page reacts to the same push: its alarm button's tag becomes "start".
		assertEquals("start", home.findViewById(R.id.btn_alarm).getTag());
	}

	@Test
	public void theCloudServiceThatItsKeepAliveAlarmStartsReceivesThePushesInstead() throws Exception {
		remoteLogin();
		// the keep-alive alarm that MainAct arms once the gateway's own cloud push is on (reached
		// after the push service's binds fail; its stand-in never answers)
		new AlarmCloudReceiver().onReceive(app, new Intent("com.dravitia.broadcast.AlarmCloudReceiver"));
		// The receiver only asks for the service to be started; runService then creates and runs
		// it.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		runService(CloudConnectService.class);
		// it takes the place of MainAct's connection
		Thread.sleep(1000);
		// After the pause, one client rather than two shows that the service's connection replaced
		// the home page's instead of joining it.
		waitFor(() -> gateway.pushClients() == 1);
		assertEquals("门磁", shadowOf(alarmNotified()).getContentTitle());
	}
}
