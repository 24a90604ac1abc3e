/*
 * Exists only to tie the shared start and stop logic to CloudConnectService. getInstance keeps its
 * own static instance, apart from the parent's, so the two helpers drive different services.
 */
package com.dravitia.http;

import android.content.Context;

import com.dravitia.service.CloudConnectService;

/**
 * Process-wide helper that starts and stops the cloud push service, the same way
 * KeepConnectServiceHelper does for the keep-connect service.
 */
public class CloudConnectServiceHelper extends KeepConnectServiceHelper {
	private static CloudConnectServiceHelper instance;

	private CloudConnectServiceHelper(Context context) {
		super(context, CloudConnectService.class);
	}

	public static synchronized CloudConnectServiceHelper getInstance(Context context) {
		if (instance == null) {
			instance = new CloudConnectServiceHelper(context);
		}
		return instance;
	}
}
