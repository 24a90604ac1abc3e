/*
 * Passes an update URL through to the upgrade screen: when started with extras, it reads
 * "updateUrl" and opens UpgradeActivity in a new task with that URL. A start with a null intent or
 * no extras does nothing, and binding is refused because onBind returns null.
 */
package com.dravitia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dravitia.activity.UpgradeActivity;

public class UpgradeService extends Service {
	private static String TAG = "UpdateService";
	private String updateUrl;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "updateService onStart");
		if (intent != null && intent.getExtras() != null) {
			// The URL goes into a field that the thread reads later, so a second start before the
			// thread runs can change which URL is passed.
			updateUrl = intent.getExtras().getString("updateUrl");
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent(UpgradeService.this, UpgradeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("updateUrl", updateUrl);
					startActivity(intent);
				}
			}.start();
		}
	}
}
