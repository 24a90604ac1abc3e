/*
 * Stops the keep-alive TCP connection, but only when the default preferences have "is_clound_mode"
 * set to true (default false). If KeepConnectService is reported running, it stops it, cancels the
 * repeating alarm, broadcasts TCP_STOP and schedules another one-time close with argument 10. If
 * not, a background thread waits 15 seconds and checks again, stopping the service and
 * rescheduling if it is running by then.
 */
package com.dravitia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.http.KeepConnectServiceHelper;
import com.dravitia.service.KeepConnectService;
import com.dravitia.utils.AlarmLockManager;

/**
 * 关闭长连接
 */
public class CloseKeepReceiver extends BroadcastReceiver {
    private static final String tag = "CloseKeepReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        //获取是否云模式
        boolean isCloud = mPreferences.getBoolean("is_clound_mode", false);
        // Outside cloud mode the broadcast is ignored and nothing is logged.
        if (isCloud) {
            Log.d(tag, " started");
            final KeepConnectServiceHelper helper = KeepConnectServiceHelper
                    .getInstance(context);
            if (helper.isServiceRunning(context,KeepConnectService.class.getName())) {
                Log.d(tag, "长连接service还在运行，断开");
                helper.stopTcpService();
                AlarmLockManager.cancelRepeatingAlarm(context);
                Intent i = new Intent();
                //发送关闭长连接action
                i.setAction("com.smartphone.action.TCP_STOP");// 发广播关闭当前连接
                context.sendBroadcast(i);
                AlarmLockManager.sendOneTimeCloseKeep(context, 10);
            } else {
                againCheckTcpService(helper, context);
            }
            Log.d(tag, " finished");
        }
    }

    /**
     * 15秒后再次检测长连接，如果还是连接，关闭/如果断开，记录日志
     */
    private void againCheckTcpService( final KeepConnectServiceHelper helper, final Context context) {
        // The wait runs on its own thread because sleeping 15000 ms inside onReceive would block
        // the thread that delivers broadcasts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                    Log.d(tag, " againCheckTcpService");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (helper.isServiceRunning(context,KeepConnectService.class.getName())) {
                    Log.d(tag, "5秒后检查断开，此时检查是连接");
                    helper.stopTcpService();
                    AlarmLockManager.sendOneTimeCloseKeep(context, 10);
                } else {
                    Log.d(tag, " againCheckTcpService,长连接service已断开");
                }
            }
        }).start();
    }
}
