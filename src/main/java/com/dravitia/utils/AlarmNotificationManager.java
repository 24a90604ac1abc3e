/*
 * Turns a pushed JSON status packet into an in-app broadcast. When an armed sensor reports an
 * alarm, it also stores an alarm record and posts a status-bar notification. The public
 * alarmNotification(Context, String) dispatches on msgType: 1 rebroadcasts the content and may
 * record and notify, 2 and 3 rebroadcast device-offline and device-online content, and any other
 * value does nothing. getInstance() creates the singleton and also fills the static
 * notificationManager that the private method posts through.
 */
package com.dravitia.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.R;
import com.dravitia.model.AlarmInfo;
import com.dravitia.service.OpenAlarmInfoPageService;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;

import java.util.List;

import org.json.JSONObject;

public class AlarmNotificationManager {
	private static final String TAG = "AlarmNotificationManager";
	private static NotificationManager notificationManager;
	private static Notification notification;
	private static PendingIntent pendingIntent;
	private static AlarmNotificationManager manager = null;

	public synchronized static AlarmNotificationManager getInstance(
			Context context) {
		if (manager == null) {
			manager = new AlarmNotificationManager(context);
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return manager;
	}

	private AlarmNotificationManager(Context context) {

	}

	/**
	 * 通知报警
	 */
	public void alarmNotification(Context context, String json) {
		try {
			// Parsing and all later steps share one catch. Bad JSON or a missing msgType is only
			// logged. For type 1, a missing status or id stops the work after the broadcast has
			// already gone out.
			JSONObject object = new JSONObject(json);
			int msgType = object.getInt("msgType");
			JSONObject content = object.optJSONObject("content");
			
			if(msgType == 1){
				if(content != null){
					Log.d(TAG, "收到推送，广播");
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putInt("type", 1);
					mBundle.putString("tcp_data", content.toString());
					intent.putExtras(mBundle);
					intent.setAction("com.smartphone.action.TCP_DATA");
					// The broadcast is limited to this app's package, so only its own receivers
					// get TCP_DATA. The bundle's type (1, 2 or 3) tells them which kind of packet
					// it is.
					intent.setPackage(context.getPackageName());
					context.sendBroadcast(intent);	
										
					int type = -1;
					if(content.has("type")){
						type = content.getInt("type");
					}
					// Only types found in DataUtils.envControllerMap or securityControllerMap that
					// also carry an armed field are treated as sensors. Without a type field, type
					// stays -1 and is looked up as -1.
					if(content.has("armed") && (DataUtils.envControllerMap.containsKey(type) || DataUtils.securityControllerMap.containsKey(type))){
						Log.d(TAG, "感应器设备");
						//感应器布防 而且 报警
						int armed = content.getInt("armed");
						int status = content.getInt("status");
						int id = content.getInt("id");
						String name = "";
						if(content.has("name")){
							name = content.getString("name");
						}
						
						// A row is written only when the sensor is armed (1) and reports status 1.
						// The result of alarmExists decides between inserting a new row and an
						// update that passes that result plus one.
						if(armed == 1 && status == 1){
							MySQLiteOpenHelper op = MySQLiteOpenHelper.getInstance(context, Constants.DB_VERSION);
							DataBaseManager dataBaseManager = DataBaseManager.getInstance(op);
							SQLiteDatabase db = dataBaseManager.openDatabase();
							int count = DBUtils.alarmExists(db, id);
							if(count == 0){
								DBUtils.insertAlarmInfo(db, id, name, type, DateUtil.getNowTime(), "报警", Integer.parseInt(DateUtil.getNowDateStr()));
							}else{
								DBUtils.updateAlarmInfo(db, id, name, type, DateUtil.getNowTime(), "报警", Integer.parseInt(DateUtil.getNowDateStr()),count+1);
							}
							dataBaseManager.closeDatabase();
							Log.d(TAG, "发生报警，通知栏");
							alarmNotification(context);
						}
						
					}					
				}
			}else if(msgType == 2){
				//设备掉线，需要广播
				Log.d(TAG, "收到设备掉线推送，广播");
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putInt("type", 2);
				mBundle.putString("tcp_data", content.toString());
				intent.putExtras(mBundle);
				intent.setAction("com.smartphone.action.TCP_DATA");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);					
			}else if(msgType == 3){			
				//设备上线，需要广播
				Log.d(TAG, "收到设备掉线恢复推送，广播");
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putInt("type", 3);
				mBundle.putString("tcp_data", content.toString());
				intent.putExtras(mBundle);
				intent.setAction("com.smartphone.action.TCP_DATA");
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);		
			}
		
		} catch (Exception e) {
			Log.e(TAG, "解析收到的状态包失败", e);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void alarmNotification(Context context) {
		boolean openNotify = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify_open", true);
		if (openNotify) {
			AlarmInfo alarmInfo = null;
			DataBaseManager dataBaseManager = null;
			try {
				MySQLiteOpenHelper op = MySQLiteOpenHelper.getInstance(
						context, Constants.DB_VERSION);
				dataBaseManager = DataBaseManager.getInstance(op);
				SQLiteDatabase db = dataBaseManager.openDatabase();
				// The first row of this query supplies the title. Any error is swallowed, and the
				// notification still goes out with the generic title.
				List<AlarmInfo> alarmInfos = DBUtils.queryAlarmInfo(db, 1, -1);
				if (alarmInfos != null && alarmInfos.size() > 0) {
					alarmInfo = alarmInfos.get(0);
				}
			} catch (Exception e) {

			} finally {
				if (dataBaseManager != null) {
					dataBaseManager.closeDatabase();
				}
			}
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(R.drawable.simple_notification_icon);
			if (notification == null) {

			}
			// 通知中的PendingIntent
			if (pendingIntent == null) {

				Intent intent = new Intent(context,
						OpenAlarmInfoPageService.class);

				// Built once with request code 3000 and cached in a static field, so every
				// notification opens OpenAlarmInfoPageService through the same PendingIntent.
				pendingIntent = PendingIntent.getService(context, 3000, intent,
						0);
			}
			// 通知 声音
			boolean isSoundOpen = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_open", true);
			if (isSoundOpen) {
				builder.setSound(Uri.parse("android.resource://"
						+ context.getPackageName() + "/"
						+ R.raw.alert_notify_sound));
			} else {
				builder.setSound(null);
			}
			// 通知 震动
			boolean isVibrateOpen = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vibrate_open", true);
			int times = PreferenceManager.getDefaultSharedPreferences(context).getInt("notify_times", 0);
			if (isVibrateOpen) {
				if (times == 0) {
					builder.setVibrate(new long[] { 10, 1000 });
				} else {
					// notify_times sets how many one-second buzzes there are. Entries alternate a
					// 30 s pause and 1 s of vibration, and the first pause is cut to 10 ms.
					// Example, times 3: {10, 1000, 30000, 1000, 30000, 1000}, which buzzes at
					// about 0 s, 31 s and 62 s.
					long[] patter = new long[times * 2];
					for (int i = 0; i < patter.length; i++) {
						if (i % 2 == 0) {
							patter[i] = 30000;
						} else {
							patter[i] = 1000;
						}
					}
					patter[0] = 10;
					builder.setVibrate(patter);
				}
			} else {
				builder.setVibrate(null);
			}

			// setContent 的优先级高于 setContentTitle和setContentText
			if (alarmInfo != null) {

				builder.setContentTitle(alarmInfo.getDeviceName());// 标题
				builder.setContentInfo("报警");// 内容
				builder.setContentIntent(pendingIntent);// 点击后的Intent
			} else {
				builder.setContentTitle("设备");// 标题
				builder.setContentInfo("报警");// 内容
				builder.setContentIntent(pendingIntent);
			}
			
			
			notification = builder.getNotification();
			// Auto-cancel removes the notification when it is tapped. Posting under the fixed id
			// Constants.notifyFlag replaces the previous alarm notification instead of stacking a
			// new one.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(Constants.notifyFlag, notification);
		}
	}

}
