package com.baidu.android.pushservice;

import android.content.Context;
import android.net.Uri;

/**
 * Plain stand-in for the push service's notification layout (see PushManager): with the service
 * absent no push notification is shown, so the settings are not used.
 */
public class CustomPushNotificationBuilder {

	public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId, int textId) {
	}

	public void setNotificationFlags(int flags) {
	}

	public void setNotificationSound(Uri sound) {
	}

	public void setNotificationVibrate(long[] pattern) {
	}

	public void setStatusbarIcon(int icon) {
	}

	public void setLayoutDrawable(int drawable) {
	}
}
