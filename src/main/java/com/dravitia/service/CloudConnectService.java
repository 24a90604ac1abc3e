/*
 * Runs the cloud push client as a started and bindable service. Each start command reads the cloud
 * host from Constants and the gateway key "gwk" from the default preferences, then configures the
 * QHGWCloudMessageReceiver instance with that key and the device UUID. It adds a listener that
 * URL-decodes each pushed payload and shows it as an alarm notification, then starts the receiver.
 * A CLOUD_STOP broadcast and onDestroy both end the receiver; the broadcast also stops the
 * service.
 */
package com.dravitia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortador.client.GatewayCloudMessageListener;
import com.dortador.client.QHGWCloudMessageReceiver;
import com.dravitia.utils.AlarmNotificationManager;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DeviceUUID;
import com.dravitia.utils.StringUtil;

import java.net.URLDecoder;

/**
 * 云端推送连接的后台服务.
 *
 */
public class CloudConnectService extends Service {
    private final String TAG = "CloudConnectService";
    /**
     * Name of the preferences file opened in onCreate; it differs from the "service_data" file
     * that KeepConnectService uses.
     */
    public static final String PREFS = "service_data2";
    private SharedPreferences preferences;
    private CloudReceiver receiver;

    /**
     * Lets a bound client get the service itself and call startSocketServer or stopSocketServer
     * directly.
     */
    public class GamepadServerBinder extends Binder {
        public CloudConnectService getService() {
            return CloudConnectService.this;
        }
    }

    public GamepadServerBinder mBinder = new GamepadServerBinder();

    @Override
    public void onCreate() {
        super.onCreate();

        // MODE_MULTI_PROCESS exists from Honeycomb on and makes writes visible to other processes;
        // older releases fall back to a private file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            preferences = getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
        } else {
            preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        receiver = new CloudReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.smartphone.action.CLOUD_STOP");
        // From Android 13 a dynamically registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits CLOUD_STOP to broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentfilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command runs the full setup again. START_STICKY asks the system to recreate
        // the service after it is killed.
        startSocketServer();
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // The receiver is ended before the broadcast receiver is unregistered, so a stopped
        // service leaves no push client running.
        stopSocketServer();

        if (receiver != null)
            unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public void startSocketServer() {
        Context context = getApplicationContext();

        // A null context gives a null URL, which sends the method into the error branch below,
        // where nothing is started.
        String strUrl = context == null ? null : Constants.HttpHost.getCloudIp(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key is passed on as an empty string rather than null.
        String gwk = context == null ? "" : sp.getString("gwk", "");

        if (StringUtil.isEmpty(strUrl)) {
            Log.e(TAG, "服务器ip为空");
        } else {
            QHGWCloudMessageReceiver messageReceiver = QHGWCloudMessageReceiver.getInstance();
            // end() runs before the new key, UUID and listener are set, so start() below uses the
            // fresh settings.
            messageReceiver.end();

            messageReceiver.setGatewayKey(gwk);
            Log.d(TAG, "gwk=" + gwk);
            String uuid = DeviceUUID.getMyUUID(context);
            messageReceiver.setUUID(uuid);
            Log.d(TAG, "uuid=" + uuid);
            Log.d(TAG, "domain=" + strUrl);

            messageReceiver.addListener(new GatewayCloudMessageListener() {

                @Override
                protected void onData(String data) {
                    String msg;
                    try {
                        // The payload is decoded as UTF-8; for example "a%20b" becomes "a b". A
                        // decoding or notification exception is printed, and no notification is
                        // shown for that message.
                        msg = URLDecoder.decode(data, "utf-8");
                        Log.d(TAG, "==" + msg);
                        AlarmNotificationManager notificationMgr = AlarmNotificationManager.getInstance(CloudConnectService.this);
                        notificationMgr.alarmNotification(CloudConnectService.this, msg);
                    } catch (Exception e1) {
                        e1.printStackTrace();

                    }


                }

                @Override
                protected void onBind() {
                    Log.d(TAG, "成功绑定到云端!");

                }
            });
            messageReceiver.start();

            Log.d(TAG, "自定义云推送开启");
        }

    }

    public void stopSocketServer() {

        QHGWCloudMessageReceiver messageReceiver = QHGWCloudMessageReceiver.getInstance();
        messageReceiver.end();
    }


    class CloudReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            // This is the only action in the filter. stopSelf() then leads to onDestroy, which
            // ends the receiver again and unregisters this receiver.
            if ("com.smartphone.action.CLOUD_STOP".equals(act)) {
                QHGWCloudMessageReceiver messageReceiver = QHGWCloudMessageReceiver.getInstance();
                messageReceiver.end();

                messageReceiver.end();

                Log.d(TAG, "停止CloudConnectService");
                stopSelf();

            }
        }

    }
}
