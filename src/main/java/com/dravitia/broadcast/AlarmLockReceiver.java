/*
 * Runs on each alarm tick to watch the keep-alive TCP service. If the helper reports
 * KeepConnectService as not running, it stops and restarts the service. Otherwise it reads the
 * "is_alive" flag and the "heartbeatReceive" time from the "service_data" preferences. It restarts
 * when the flag is false or the last heartbeat is over an hour old, and broadcasts TCP_ISALIVE
 * when the connection is healthy. Each restart stops the service first and starts it 500 ms later
 * through a Handler.
 */
package com.dravitia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.dravitia.http.KeepConnectServiceHelper;
import com.dravitia.service.KeepConnectService;

/**
 * 定时器触发，基本关系如下：<br>
 * 1，若service断开，重启<br>
 * 2，若service连接但长时间收不到心跳包，则判定service已经实效，需要重连<br>
 * 这里分别用boolean is_alive（长连接接收数据的标志符），及<br>
 * long heartbeatReceive(是否收到心跳包的标志)<br>
 *
 */
public class AlarmLockReceiver extends BroadcastReceiver {
    private static final String tag = "AlarmLockReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "lock_Receiver started");
        final KeepConnectServiceHelper helper = KeepConnectServiceHelper
                .getInstance(context);

        if (!helper.isServiceRunning(context,
                KeepConnectService.class.getName())) {
            Log.d(tag, "长连接service断开，重新启动");
            helper.stopTcpService();
            restartTcpService(helper);
        } else {
            SharedPreferences preferences;
            // From Honeycomb on, MODE_MULTI_PROCESS makes the preferences re-read the file, so
            // values written by another process are seen here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                preferences = context.getSharedPreferences("service_data",
                        Context.MODE_MULTI_PROCESS);
            } else {
                preferences = context.getSharedPreferences("service_data",
                        Context.MODE_PRIVATE);
            }
            // A missing "is_alive" key counts as alive, so with no stored flag the code goes
            // straight to the heartbeat check.
            boolean isAlive = true;
            //当前布尔值是否存在
            if (preferences.contains("is_alive")) {
                isAlive = preferences.getBoolean("is_alive", false);//isAlive:获取的是否已经连接
            }
            if (isAlive) {//如果已连接
                // A missing timestamp defaults to now, so the age is about 0 and no restart
                // happens. A stored value 3,601,000 ms older than now exceeds the 3,600,000 limit
                // and triggers a restart.
                long mill = preferences.getLong("heartbeatReceive",
                        System.currentTimeMillis());//心跳包收到的时间
                Log.d("============", "" + (System.currentTimeMillis() - mill));
                // 距上次收到心跳是否超过一小时
                if (System.currentTimeMillis() - mill > 3600000) {
                    Log.d(tag, "长连接service存在,长时间未收到心跳");// 1小时未收到心跳包，说明数据已经无法发送，断开连接
                    // The timestamp is reset to now before restarting, so following ticks wait
                    // another full hour instead of restarting again at once.
                    preferences.edit()
                            .putLong("heartbeatReceive",
                                    System.currentTimeMillis()).commit();
                    helper.stopTcpService();
                    restartTcpService(helper);
                } else {
                    Log.d(tag, "长连接service存在");// 数据发送是通的
                    Intent i = new Intent();
                    i.setAction("com.smartphone.action.TCP_ISALIVE");
                    context.sendBroadcast(i);
                }
            } else {
                // isAlive为false，说明连接发生了异常，强制断开，重启长连接
                Log.d(tag, "isAlive=false,重启");
                helper.stopTcpService();
                // The flag is set back to true so the next tick does not restart again unless it
                // has been set false in the meantime.
                preferences.edit().putBoolean("is_alive", true).commit();
                restartTcpService(helper);
            }
        }
        Log.d(tag, "lock_Receiver finished");
    }

    /**
     * 重启长连接，延时500ms，保证service已经 stop
     *
     * @param helper
     */
    private void restartTcpService(final KeepConnectServiceHelper helper) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                helper.startTcpService();
            }
        }, 500);

    }
}
