/*
 * Shows a system-level alert asking the user to check the network, and only while the app runs in
 * the foreground. A preference flag keeps repeated starts from stacking dialogs. Both ways of
 * closing the dialog clear that flag along with has_send_network_broadcast. Each start returns
 * START_NOT_STICKY, so the system does not restart the service after it is killed.
 */
package com.dravitia.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.dravitia.utils.ActivityUtils;

public class NetworkFaultService extends Service {

    private static String TAG = "NetworkFaultService";

    public NetworkFaultService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Both must hold, otherwise the start does nothing but return.
    	boolean isAppOnForeground = ActivityUtils.appIsRunning(this) && ActivityUtils.isAppOnForeground(this);
        if (isAppOnForeground) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPref != null) {
                // This preference flag stops repeated starts from stacking dialogs. It is set
                // before the dialog shows and cleared by the confirm button or a cancel.
                boolean isAlertShowing = sharedPref.getBoolean("show_network_status_dialog", false);
                if (isAlertShowing) {
                    return START_NOT_STICKY;
                } else {
                    // commit writes synchronously, so the flag is stored before the dialog
                    // appears.
                    sharedPref.edit().putBoolean("show_network_status_dialog", true).commit();
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("通讯故障").setIcon(android.R.drawable.ic_dialog_alert).setMessage("请确定网络连接正常?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (sharedPref != null) {
                                sharedPref.edit().putBoolean("show_network_status_dialog", false).commit();
                                sharedPref.edit().putBoolean("has_send_network_broadcast", false).commit();
                            }
                        }
                    }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (sharedPref != null) {
                                sharedPref.edit().putBoolean("show_network_status_dialog", false).commit();
                                sharedPref.edit().putBoolean("has_send_network_broadcast", false).commit();
                            }
                        }
                    });
            AlertDialog alertDialog = builder.create();
            // A Service has no activity window, so the dialog needs the system alert window type,
            // which requires the overlay permission.
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
        }
        return START_NOT_STICKY;
    }

}
