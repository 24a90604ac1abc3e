/*
 * Reacts to connectivity broadcasts while the app is running and in the foreground. With no
 * connection, it starts NetworkFaultService once, guarded by a preference flag. With a connection,
 * it reads the broadcast extras and tracks the last network type in static state, logging when the
 * active network switches to Wi-Fi or to a non-Wi-Fi type.
 */
package com.dravitia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.service.NetworkFaultService;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.NetworkCheckUtil;

/**
 * 网络状态改变广播
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Static so the value survives between broadcasts, since each delivery may use a new receiver
     * instance; -1 means no type is recorded yet.
     */
    private static int previousNetType = -1;
    private static boolean isNetOnLine = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast is dropped while the app is not running or is in the background, so
        // changes during that time update no state.
        if (!ActivityUtils.appIsRunning(context) || !ActivityUtils.isAppOnForeground(context))
            return;
        if (!NetworkCheckUtil.isNetworkConnected(context)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sendNetWorkBroadcast = false;
            if (sp != null)
                sendNetWorkBroadcast = sp.getBoolean("has_send_network_broadcast", false);
            // The flag makes the fault service start only on the first offline broadcast; this
            // receiver sets the flag but does not clear it.
            if (!sendNetWorkBroadcast) {
                Intent i = new Intent(context, NetworkFaultService.class);
                context.startService(i);
                if (sp != null)
                    sp.edit().putBoolean("has_send_network_broadcast", true).commit();
            }
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            NetworkInfo otherNetworkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false);
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            String reason = intent.getStringExtra("reason");
            // Losing connectivity resets the recorded type to -1, so the next connection of either
            // kind counts as a switch.
            if (noConnectivity) {
                previousNetType = -1;
                isNetOnLine = false;
            } else {
                isNetOnLine = true;
                // Only failover broadcasts, or broadcasts without an other-network extra, are
                // examined for a switch.
                if (isFailover || otherNetworkInfo == null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (previousNetType != ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                            previousNetType = ConnectivityManager.TYPE_WIFI;
                            Log.d("NetworkChangeReceiver", "WIFI网络已启用");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }).start();
                        }
                    } else {
                        // Any non-Wi-Fi active network is recorded as TYPE_MOBILE. Starting from
                        // -1, a connected mobile network sets MOBILE and logs. A second mobile
                        // broadcast then sees MOBILE and is skipped, so each switch logs once.
                        if ((previousNetType == ConnectivityManager.TYPE_WIFI || previousNetType == -1)
                                && networkInfo.isConnected()) {
                            previousNetType = ConnectivityManager.TYPE_MOBILE;
                            Log.d("NetworkChangeReceiver", networkInfo.getSubtypeName() + "网络已启用");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        }

    }

}
