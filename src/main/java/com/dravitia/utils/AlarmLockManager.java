/*
 * Schedules and cancels four alarms with AlarmManager. Each alarm is a broadcast to its own
 * receiver under a fixed request code: 32020 for the repeating lock alarm, 32021 for the one-time
 * close-keep, 32022 for the repeating cloud alarm and 32023 for the one-time close-cloud. Each
 * cancel method rebuilds the same receiver class, action and request code as its scheduling
 * method, because AlarmManager.cancel matches a PendingIntent by those values, not by object
 * identity.
 */
package com.dravitia.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dravitia.broadcast.AlarmCloudReceiver;
import com.dravitia.broadcast.AlarmLockReceiver;
import com.dravitia.broadcast.CloseCloudReceiver;
import com.dravitia.broadcast.CloseKeepReceiver;

import java.util.Calendar;

public class AlarmLockManager {


	/**
	 * With flags 0, this returns the existing PendingIntent when one with this request code and an
	 * equal intent already exists, and creates one otherwise. The request code keeps the four
	 * alarms apart.
	 */
	protected static PendingIntent getDistinctPendingIntent(Context context,
			Intent intent, int requestId) {
		return PendingIntent.getBroadcast(context, requestId,
				intent, 0);
	}
	
	
	public static void sendRepeatingAlarm(Context context, int intevalMills,int laterSec) {
		// The start time is wall-clock now plus laterSec. With laterSec 5 and intevalMills 60000,
		// the first broadcast comes 5 s from now and then about once a minute, waking the device
		// because of RTC_WAKEUP.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, laterSec);

		Intent intent = new Intent(context, AlarmLockReceiver.class);
		intent.setAction("com.dravitia.broadcast.AlarmLockReceiver");
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32020);

		// Get the AlarmManager instance
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intevalMills, pi);
	}

	public static void cancelRepeatingAlarm(Context context) {
		Intent intent = new Intent(context, AlarmLockReceiver.class);
		intent.setAction("com.dravitia.broadcast.AlarmLockReceiver");
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32020);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	
	public static void sendOneTimeCloseKeep(Context context,int laterSec) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, laterSec);

		Intent intent = new Intent(context, CloseKeepReceiver.class);
		intent.setAction("com.dravitia.broadcast.CloseKeepReceiver");
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32021);
		
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// set() replaces any earlier alarm with the same PendingIntent, so calling this again
		// moves the close time rather than adding a second alarm.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);		
	}

	public static void cancelOneTimeCloseKeep(Context context) {
		Intent intent = new Intent(context, CloseKeepReceiver.class);
		intent.setAction("com.dravitia.broadcast.CloseKeepReceiver");
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32021);
		
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	public static void sendCloudAlarm(Context context, int intevalMills, int laterSec){
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, laterSec);
		
		Intent intent = new Intent(context, AlarmCloudReceiver.class);
		intent.setAction("com.dravitia.broadcast.AlarmCloudReceiver");
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for code 32022 and creates a new
		// one. canceCloudAlarm() still finds it, because its equal intent and code match the new
		// object.
		PendingIntent pi = PendingIntent.getBroadcast(context, 32022, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Get the AlarmManager instance
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intevalMills, pi);
		
	}
	
	public static void canceCloudAlarm(Context context){
		Intent intent = new Intent(context, AlarmCloudReceiver.class);
		intent.setAction("com.dravitia.broadcast.AlarmCloudReceiver");
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32022);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
	
	public static void sendOneTimeCloseCloud(Context context,int laterSec) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, laterSec);
		
		Intent intent = new Intent(context, CloseCloudReceiver.class);
		intent.setAction("com.dravitia.broadcast.CloseCloudReceiver");
		
		// The repeating cloud alarm is cancelled now, when the close is scheduled, not when the
		// close fires.
		AlarmLockManager.canceCloudAlarm(context);
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32023);
		
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);		
	}
	
	public static void cancelOneTimeCloseCloud(Context context) {
		Intent intent = new Intent(context, CloseCloudReceiver.class);
		intent.setAction("com.dravitia.broadcast.CloseCloudReceiver");
		PendingIntent pi = getDistinctPendingIntent(context, intent, 32023);
		
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	
}
