/*
 * Shuts down the cloud-mode connection when its broadcast arrives. If the helper reports
 * CloudConnectService as running, it stops it, broadcasts CLOUD_STOP to close the current
 * connection, and schedules another one-time close through AlarmLockManager with argument 10.
 * Otherwise it checks once more.
 */
package com.dravitia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravitia.http.CloudConnectServiceHelper;
import com.dravitia.service.CloudConnectService;
import com.dravitia.utils.AlarmLockManager;

/**
 * 关闭手机连接云service<br>
 */
public class CloseCloudReceiver extends BroadcastReceiver {
    private static final String tag = "CloseCloudReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final CloudConnectServiceHelper helper = CloudConnectServiceHelper
                .getInstance(context);
        if (helper.isServiceRunning(context,
                CloudConnectService.class.getName())) {
            Log.d(tag, "云长连接service还在运行，断开");
            helper.stopTcpService();
            Intent i = new Intent();
            i.setAction("com.smartphone.action.CLOUD_STOP");// 发广播关闭当前连接
            context.sendBroadcast(i);
            AlarmLockManager.sendOneTimeCloseCloud(context, 10);

        } else {
            againCheckTcpService(helper, context);
        }
    }

    /**
     * 再次检测长连接，如果还是连接，关闭并重新定时关闭
     */
    private void againCheckTcpService(final CloudConnectServiceHelper helper, final Context context) {
        // This check runs right away on the calling thread, not after a delay. If the service is
        // found running, it is stopped and the one-time close is rescheduled, without the
        // CLOUD_STOP broadcast.
        if (helper.isServiceRunning(context, CloudConnectService.class.getName())) {
            Log.d(tag, "5秒后检查断开，此时检查是连");
            helper.stopTcpService();
            AlarmLockManager.sendOneTimeCloseCloud(context, 10);

        } else {
            Log.d(tag, " againCheckCloudService,长连接service已断开");
        }
    }

}
