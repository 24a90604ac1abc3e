package com.baidu.frontia;

import android.content.Context;

/**
 * Plain stand-in for the push service's application set-up (see
 * com.baidu.android.pushservice.PushManager): with the service absent there is nothing to set up.
 */
public class FrontiaApplication {

	public static void initFrontiaApplication(Context context) {
	}
}
