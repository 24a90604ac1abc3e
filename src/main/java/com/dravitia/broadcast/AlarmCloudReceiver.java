/*
 * Handles a periodic alarm for the cloud-mode connection. When the app is running but the helper
 * reports CloudConnectService as not running, it stops the TCP service through the helper and
 * schedules a start 500 ms later on the current thread's Looper. Otherwise it only logs.
 */
package com.dravitia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dravitia.http.CloudConnectServiceHelper;
import com.dravitia.service.CloudConnectService;
import com.dravitia.utils.ActivityUtils;

/**
 * 检测是否处于云模式长连接Service是否是正常连接的service
 */
public class AlarmCloudReceiver extends BroadcastReceiver {
    private static final String tag = "AlarmCloudReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "lock_Receiver started");
        final CloudConnectServiceHelper helper = CloudConnectServiceHelper.getInstance(context);

        // Both conditions are needed: while the app itself is not running, nothing is restarted
        // even if the service is down.
        if (ActivityUtils.appIsRunning(context)
                && !helper.isServiceRunning(context, CloudConnectService.class.getName())) {
            Log.d(tag, "长连接service断开，重新启动");
            helper.stopTcpService();
            restartTcpService(helper);
        } else {
            Log.d(tag, "长连接service存在");
        }
        Log.d(tag, "lock_Receiver finished");
    }

    /**
     * 重启Service，延时500ms，保证service已经 stop
     *
     * @param helper
     */
    private void restartTcpService(final CloudConnectServiceHelper helper) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                helper.startTcpService();
            }
        }, 500);

    }
}
