/*
 * Each helper pairs the application context with one service class, and startTcpService and
 * stopTcpService send that class an explicit intent. The constructor is protected so a subclass
 * can supply another service class and keep its own singleton. isServiceRunning checks whatever
 * class name the caller passes, not mServiceClass.
 */
package com.dravitia.http;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.dravitia.service.KeepConnectService;

import java.util.List;

/**
 * Process-wide helper that starts and stops the keep-connect service. Unlike
 * KeepConnectServiceHelper2 it does not bind: the service handles its pushes itself, and
 * isServiceRunning asks only the system, so any process or thread gets the same answer.
 */
public class KeepConnectServiceHelper {
	/**
	 * The first context passed wins; later getInstance calls ignore theirs.
	 */
	private static KeepConnectServiceHelper instance;

	private final Context mContext;
	private final Class<? extends Service> mServiceClass;

	protected KeepConnectServiceHelper(Context context, Class<? extends Service> serviceClass) {
		// The application context, so a receiver's or activity's context is not kept alive.
		this.mContext = context.getApplicationContext();
		this.mServiceClass = serviceClass;
	}

	/**
	 * synchronized, so two threads calling it at once still get one helper.
	 */
	public static synchronized KeepConnectServiceHelper getInstance(Context context) {
		if (instance == null) {
			instance = new KeepConnectServiceHelper(context, KeepConnectService.class);
		}
		return instance;
	}

	/**
	 * Starting a service that runs already only calls its onStartCommand again.
	 */
	public void startTcpService() {
		mContext.startService(new Intent(mContext, mServiceClass));
	}

	/**
	 * Stopping a service that is not running does nothing, so this is safe twice in a row and from
	 * any thread.
	 */
	public void stopTcpService() {
		mContext.stopService(new Intent(mContext, mServiceClass));
	}

	/**
	 * True if the system lists a running service of this class name.
	 */
	public boolean isServiceRunning(Context context, String className) {
		// Uses the caller's context rather than mContext; either one reaches the same system
		// service.
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList != null) {
			for (ActivityManager.RunningServiceInfo info : serviceList) {
				// Compares full class names exactly, such as
				// "com.dravitia.service.KeepConnectService".
				if (info.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
}
