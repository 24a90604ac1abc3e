package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Plain stand-in for the push service's client (a push service is not rebuilt here). There is no
 * network and no service: every call returns at once and no bind result is ever broadcast, as when
 * the service is absent.
 */
public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void stopWork(Context context) {
	}

	public static void setNotificationBuilder(Context context, int builderId, CustomPushNotificationBuilder builder) {
	}
}
