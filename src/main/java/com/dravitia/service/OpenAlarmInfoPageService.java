/*
 * On each start, a background thread checks whether the app is running and in the foreground, then
 * brings the user to the target screen in one of three ways. If the app is in front, it sends a
 * local broadcast asking the menu to switch to position 4. If it is running but in the background,
 * it starts MainAct with the "is_alarm_lanucher" flag. If it is not running, it launches
 * MobileAgent as the launcher entry with the same flag.
 */
package com.dravitia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dravitia.MobileAgent;
import com.dravitia.activity.MainAct;
import com.dravitia.utils.ActivityUtils;

public class OpenAlarmInfoPageService extends Service {
	private static String TAG = OpenAlarmInfoPageService.class.getSimpleName();

	public OpenAlarmInfoPageService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		new Thread() {
			@Override
			public void run() {
				if (ActivityUtils.appIsRunning(OpenAlarmInfoPageService.this)) {
					// When the app is already visible, no activity is started; only receivers
					// registered with LocalBroadcastManager in this process get the menu change.
					if (ActivityUtils.isAppOnForeground(OpenAlarmInfoPageService.this)) {// 前台
						Intent mIntent = new Intent("com.smartphone.menu.CHANGE");
						Bundle mBundle = new Bundle();
						mBundle.putInt("position", 4);
						// The position sits inside a nested Bundle under the key "menu_postion",
						// spelled as written, so the receiver must read that exact key and then
						// "position".
						mIntent.putExtra("menu_postion", mBundle);
						// 发送广播
						LocalBroadcastManager.getInstance(OpenAlarmInfoPageService.this).sendBroadcast(mIntent);
					} else { // 后台
						Intent notificationIntent = new Intent(OpenAlarmInfoPageService.this, MainAct.class);
						notificationIntent.putExtra("is_alarm_lanucher", true);
						// A Service is not an Activity context, so starting an activity from it
						// needs FLAG_ACTIVITY_NEW_TASK or the call throws.
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(notificationIntent);
						Log.d("=======++", "backgroup");
					}
				} else { // 后台不存在
					// With no running app, the launcher action and category make this start look
					// like a normal app launch, and the extra tells the entry point why it was
					// opened.
					Intent notificationIntent = new Intent(OpenAlarmInfoPageService.this, MobileAgent.class);
					notificationIntent.setAction(Intent.ACTION_MAIN);
					notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent.putExtra("is_alarm_lanucher", true);
					startActivity(notificationIntent);
					Log.d("=======++", "new");
				}
			}
		}.start();
		// If the process is killed, the system does not recreate the service until another
		// explicit start arrives.
		return START_NOT_STICKY;
	}
}
