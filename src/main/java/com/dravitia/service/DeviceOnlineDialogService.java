/*
 * Shows a dismissable system-alert dialog reading "新增设备：<name>" each time it is started, but only
 * while the app is running and in the foreground. Otherwise the start does nothing, and
 * START_NOT_STICKY keeps the system from re-running it.
 */
package com.dravitia.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.dravitia.utils.ActivityUtils;

/**
 * 设备上线提示框提示服务
 */
public class DeviceOnlineDialogService extends Service {
    private static String TAG = DeviceOnlineDialogService.class.getSimpleName();


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ActivityUtils.appIsRunning(this)
                && ActivityUtils.isAppOnForeground(this)) {

            // The device name comes from the "name" extra. A missing extra concatenates as "null".
            String name = intent.getStringExtra("name");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("新增设备：" + name)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable(true);
            AlertDialog alertDialog = builder.create();
            // A Service has no activity window, so the window type must be TYPE_SYSTEM_ALERT
            // before show() for the dialog to appear.
            alertDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
