/*
 * Keeps a TCP long connection to the host and port parsed in onCreate. startSocketServer replaces
 * the NioSocketClient on a new thread and calls firstConnectOpen, which sends "UUID=<id>" and then
 * starts a chain of "p" heartbeats. Send results come back on uuidHandle and heartbeatHandle, and
 * pushed data arrives on mHandler. All three feed counters and check messages into handler, which
 * rebuilds a lost connection or tears down one with too many missed heartbeats. TcpReceiver
 * answers TCP_ISALIVE with an "is_alive" flag and stops the service on TCP_STOP.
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
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitia.tcp.MsgEntity;
import com.dravitia.tcp.NioSocketClient;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.AlarmNotificationManager;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DeviceUUID;
import com.dravitia.utils.StringUtil;

import java.net.InetSocketAddress;
import java.net.URL;

/**
 * 保持TCP长连接的后台服务.
 */
public class KeepConnectService extends Service {
    private static final String TAG = "NioSocketClient";
    public static final int PUSH_TO_UI_MSG = 0;
    public static final String PREFS = "service_data";
    private SharedPreferences preferences;
    private NioSocketClient tcpClient = null;

    /**
     * Set by a PUSH_HEARTBEAT reply and cleared by a heartbeat send result of 0. It is read 10 s
     * after each successful send to decide whether a reply came.
     */
    private String heartbeatReceive = "";
    /**
     * heartbeatErrCount counts missed heartbeats since the last reply; uuidErrCount counts UUID
     * send failures and starts at 1.
     */
    private int heartbeatErrCount = 0;
    private final int heartbeatErrMaxCount = 3;
    private int uuidErrCount = 1;
    private final int uuidErrMaxCount = 3;


    private Handler workHandler = new Handler();


    private TcpReceiver receiver;

    private String IP;

    private int PORT;

    /**
     * Handles the connection check, message 1, which runnable and the heartbeat and UUID callbacks
     * send. All handlers here are created on the service's main looper, so a check is handled
     * after the posting runnable has finished updating its counter.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            //长连接存在时检查心跳失败次数,否则重建长连接
            if (tcpClient != null && tcpClient.isConnected()) {
                // The limit is 3, so the fourth missed heartbeat in a row triggers teardown:
                // counts 1 to 3 only log, and count 4 disconnects.
                if (heartbeatErrCount > heartbeatErrMaxCount) {
                    Log.d(TAG, "isConnected测试长连接存在，但心跳未收到次数超过限制。重新建立长连接");
                    tcpClient.disConnect();
                    //被中断线程并没有立即停止，我们在线程完全结束和数据发送完以前就已经重建了一个Socket。
                    // 这有可能会发生冲突
                    if (!tcpClient.isInterrupted()) {
                        try {
                            tcpClient.interrupt();
                        } catch (Exception e) {
                        }

                    }
                    // The counter is reset so that a new connection starts counting from zero.
                    heartbeatErrCount = 0;

                    // The network-fault screen is only started while the app is visible.
                    if (ActivityUtils.appIsRunning(KeepConnectService.this.getApplicationContext()) &&
                            ActivityUtils.isAppOnForeground(KeepConnectService.this.getApplicationContext())) {
                        Intent intent = new Intent(KeepConnectService.this.getApplicationContext(), NetworkFaultService.class);
                        KeepConnectService.this.getApplicationContext().startService(intent);
                    }

                } else {
                    Log.d(TAG, "长连接存在");
                }
            } else {
                // With no client or a lost connection, the client is rebuilt from scratch.
                Log.d(TAG, "重建立长连接");

                stopSocketServer();
                startSocketServer();


            }

        }

        ;
    };

    /**
     * A periodic check every 30 s. It is first posted on handler one minute after a successful
     * UUID send, then reposts itself there; one check chain runs at a time.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {


            handler.sendEmptyMessage(1);


            handler.postDelayed(this, 30 * 1000);
        }
    };

    /**
     * Receives data pushed by the client, whose what codes are defined by NioSocketClient.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case NioSocketClient.PUSH_HEARTBEAT:
                    heartbeatReceive = (String) msg.obj;
                    break;

                //推送消息通知
                case NioSocketClient.PUSH_DEVICE_INFO:
                    // A push with a null payload is dropped; any other payload becomes an alarm
                    // notification.
                    if (msg.obj != null) {
                        String strMsg = (String) msg.obj;
                        AlarmNotificationManager notificationMgr = AlarmNotificationManager.getInstance(KeepConnectService.this);
                        notificationMgr.alarmNotification(KeepConnectService.this, strMsg);

                    }

                    break;
                default:
                    break;
            }
        }

        ;
    };


    /**
     * Receives the result of the UUID send: -1 on failure, 1 on success.
     */
    private Handler uuidHandle = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case -1:
                    Log.d(TAG, "发送UUID失败" + uuidErrCount);
                    // After 1 s, a failure asks for a connection check and counts up. Starting
                    // from 1, the second failure in a row reaches 3, shows the network-fault
                    // screen if the app is visible, and resets the count to 1.
                    workHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            handler.sendEmptyMessage(1);
                            uuidErrCount++;
                            if (uuidErrCount >= uuidErrMaxCount) {
                                //提示网络故障
                                if (ActivityUtils.appIsRunning(KeepConnectService.this.getApplicationContext()) &&
                                        ActivityUtils.isAppOnForeground(KeepConnectService.this.getApplicationContext())) {
                                    Intent intent = new Intent(KeepConnectService.this.getApplicationContext(), NetworkFaultService.class);
                                    KeepConnectService.this.getApplicationContext().startService(intent);
                                }
                                uuidErrCount = 1;
                            }
                        }
                    }, 1000);

                    break;
                case 1:
                    Log.d(TAG, "发送UUID成功");
                    uuidErrCount = 1;

                    // Removing runnable first keeps a single 30 s check chain running; the first
                    // check comes 60 s after a successful UUID send.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1 * 60 * 1000);
                    break;

            }

        }

        ;

    };

    /**
     * Receives each heartbeat send result: -1 for a failed send, 1 for a sent heartbeat, and 0 to
     * clear the stored reply.
     */
    private Handler heartbeatHandle = new Handler() {

        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case -1:
                    Log.d(TAG, "发送心跳测试失败,连接检查");


                    // A failed send counts as a miss. After 300 ms it requests a check, and 10 s
                    // later it retries the heartbeat.
                    workHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            handler.sendEmptyMessage(1);
                            heartbeatErrCount++;
                            workHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    sendHeartbeat();
                                }
                            }, 10 * 1000);

                        }
                    }, 300);

                    break;
                case 0:
                    heartbeatReceive = "";
                    break;
                case 1:
                    Log.d(TAG, "发送心跳测试成功");


                    // A successful send waits 10 s for a reply and then schedules the next
                    // heartbeat 10 s after that. This gives about 20 s between sends while sends
                    // succeed.
                    workHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (StringUtil.isEmpty(heartbeatReceive)) {
                                handler.sendEmptyMessage(1);
                                heartbeatErrCount++;
                                Log.d(TAG, "发送后未收到心跳数据,连接检查");
                            } else {
                                heartbeatErrCount = 0;
                                // The time of the last heartbeat reply is kept in the
                                // "service_data" file, which is opened multi-process so other
                                // processes can read it.
                                preferences.edit().putLong("heartbeatReceive", System.currentTimeMillis()).commit();
                                Log.d(TAG, "发送后已收到心跳数据");
                            }
                            workHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    sendHeartbeat();
                                }
                            }, 10 * 1000);

                        }
                    }, 10 * 1000);

                    break;

            }

        }

        ;

    };

    /**
     * Lets a bound client reach the service and call its start and stop methods.
     */
    public class GamepadServerBinder extends Binder {
        public KeepConnectService getService() {
            return KeepConnectService.this;
        }
    }

    public GamepadServerBinder mBinder = new GamepadServerBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();

        // MODE_MULTI_PROCESS exists from Honeycomb on; older releases fall back to a private file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            preferences = getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
        } else {
            preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }


        // IP and PORT are parsed once, here. A URL with no explicit port takes its scheme's default
        // port. On an empty or unparsable URL, IP stays null and no connection is made.
        String strUrl = context == null ? null : Constants.HttpHost.keepConnectUrl(context);

        if (StringUtil.isEmpty(strUrl)) {
            Log.e(TAG, "服务器ip为空");
        } else {
            try {
                URL url = new URL(strUrl);
                IP = url.getHost();

                // For example, an http URL without a port gives 80, and one ending in ":9000"
                // gives 9000.
                PORT = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

            } catch (Exception e) {
                Log.e(TAG, "解析服务器ip错误:", e);
            }
        }

        if (receiver != null)
            unregisterReceiver(receiver);

        receiver = new TcpReceiver();

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.smartphone.action.TCP_ISALIVE");
        intentfilter.addAction("com.smartphone.action.TCP_STOP");
        // From Android 13 the receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
        // accepts only this app's TCP broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentfilter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command resets both failure counters before reconnecting.
        uuidErrCount = 1;
        heartbeatErrCount = 0;

        startSocketServer();
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // Pending checks and heartbeat runnables are dropped before the client is closed, so none
        // of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        workHandler.removeCallbacksAndMessages(null);

        if (receiver != null)
            unregisterReceiver(receiver);

        stopSocketServer();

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
        // This local variable is the default shared preferences, not the "service_data" field.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // In cloud mode the check chain is cancelled and the service stops itself instead of
        // connecting.
        boolean isCloud = preferences.getBoolean("is_clound_mode", false);
        if (isCloud) {
            handler.removeCallbacks(runnable);
            KeepConnectService.this.stopSelf();
        } else if (IP != null) {

            // Any earlier client is disconnected and interrupted before the field is replaced by a
            // new one.
            if (tcpClient != null) {
                tcpClient.disConnect();

                //被中断线程并没有立即停止，我们在线程完全结束和数据发送完以前就已经重建了一个Socket。
                // 这有可能会发生冲突
                if (!tcpClient.isInterrupted()) {
                    try {
                        tcpClient.interrupt();
                    } catch (Exception e) {
                    }
                }

            }

            // "is_alive" is written to the default preferences here, while TcpReceiver writes it
            // to the "service_data" file.
            preferences.edit().putBoolean("is_alive", true).commit();


            // The client is built and started off the main thread. Its UUID and heartbeat
            // callbacks still run on the main looper through the handlers.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    tcpClient = new NioSocketClient(new InetSocketAddress(IP, PORT), mHandler);

                    tcpClient.start();
                    firstConnectOpen();
                }
            }).start();

        }

    }

    /**
     * Disconnects and interrupts the current client, if any, and zeroes both counters.
     */
    public void stopSocketServer() {
        heartbeatErrCount = 0;
        uuidErrCount = 0;
        if (tcpClient != null) {
            tcpClient.disConnect();
            //被中断线程并没有立即停止，我们在线程完全结束和数据发送完以前就已经重建了一个Socket。这有可能会发生冲突
            if (!tcpClient.isInterrupted()) {
                try {
                    tcpClient.interrupt();

                } catch (Exception e) {

                }
            }
        }
    }

    private void firstConnectOpen() {

        Log.d(TAG, "首次连接发送UUID");
        // Ends the previous connection's heartbeat chain, so one chain runs at a time.
        workHandler.removeCallbacksAndMessages(null);
        // The UUID is sent as the bytes of "UUID=" plus the device UUID. The result reaches
        // uuidHandle, and the first heartbeat follows 10 s later.
        tcpClient.addMsgToSendList(new MsgEntity(("UUID=" + DeviceUUID.getMyUUID(this.getApplicationContext())).getBytes(), uuidHandle));
        workHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                sendHeartbeat();
            }
        }, 10 * 1000);

    }

    private void sendHeartbeat() {
        // Each heartbeat is the single byte "p", and its result goes to heartbeatHandle.
        tcpClient.addMsgToSendList(new MsgEntity("p".getBytes(), heartbeatHandle));

    }

    class TcpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();

            if ("com.smartphone.action.TCP_STOP".equals(act)) {
                Log.d(TAG, "停止KeepConnectService");
                KeepConnectService.this.stopSelf();

            } else { //监听是否存活

                Log.d(TAG, "广播判断is_alive");

                // "is_alive" is true only when a client exists, reports itself connected and is
                // still alive; otherwise it is false.
                if (tcpClient != null && tcpClient.isConnected() && tcpClient.isAlive()) {
                    preferences.edit().putBoolean("is_alive", true).commit();

                } else {
                    preferences.edit().putBoolean("is_alive", false).commit();

                }


            }

        }

    }
}
