/*
 * Keeps a TCP long connection to the server named by the keep-connect URL through an
 * NioSocketClient, whose send results and received data come back as messages on this service's
 * handlers. Each connect sends the device UUID and starts a heartbeat chain that sends "p" roughly
 * every 20 seconds. A UUID success starts a check that first runs after 60 seconds and then every
 * 30 seconds. The check rebuilds a lost connection and drops one whose heartbeat has failed more
 * than three times in a row. Pushed device data goes to the bound caller's handler, and repeated
 * failures start NetworkFaultService while the app is in the foreground.
 */
package com.dravitia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dravitia.tcp.MsgEntity;
import com.dravitia.tcp.NioSocketClient;
import com.dravitia.utils.ActivityUtils;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DeviceUUID;
import com.dravitia.utils.StringUtil;

import java.net.InetSocketAddress;
import java.net.URL;

public class KeepConnectService2 extends Service {
    private static final String TAG = "KeepConnectService";
    private NioSocketClient tcpClient;

    private String IP;
    private int PORT;
    
    /**
     * The heartbeat check treats an empty value as no reply; only a what-0 heartbeat callback
     * clears it.
     */
    private String heartbeatReceive = "";  // 心跳包收到的数据
    /**
     * Raised by each failed or unanswered heartbeat and reset by a reply or a new connection; the
     * check acts once it exceeds heartbeatErrMaxCount, so on the fourth miss in a row.
     */
    private int heartbeatErrCount = 0;     // 心跳包连续多次未收到
    private final int heartbeatErrMaxCount = 3;  // 心跳连续多次未收到,则重连
    /**
     * Starts at 1, so with a limit of 3 the fault dialog is asked for on the second UUID failure
     * with no success or reconnect in between: 1 becomes 2, then 3.
     */
    private int uuidErrCount = 1;          // 第一次连接发送UUID连续多次未收到回应
    private final int uuidErrMaxCount = 3;       // UUID发送连续多次未发送
    
    public static final int PUSH_TO_UI_MSG = 0;
    
    /**
     * Built with the default constructor, so it shares the creating thread's looper with the other
     * handlers.
     */
    private Handler workHandler = new Handler();
    
    /**
     * Any message starts a check, whatever its what value; a missing or disconnected client is
     * replaced, and a live one with too many missed heartbeats is disconnected and its count
     * reset.
     */
    private Handler handler = new Handler() {  //handle to connect server
        @Override
        public void handleMessage(Message msg) {
            if (tcpClient == null || !tcpClient.isConnected()) {
                Log.d(TAG, "重建立长连接");
                stopSocketServer();
                startSocketServer();
            } else {
                if (heartbeatErrCount > heartbeatErrMaxCount) {
                    Log.d(TAG, "isConnected测试长连接存在，但心跳未收到次数超过限制。重新建立长连接");
                    tcpClient.disConnect();
                    heartbeatErrCount = 0;
                    boolean isAppOnForeground = ActivityUtils.appIsRunning(getApplicationContext()) && ActivityUtils.isAppOnForeground(getApplicationContext());
                    if (isAppOnForeground) {
                        Intent startNetworkFaultService = new Intent(getApplicationContext(), NetworkFaultService.class);
                        getApplicationContext().startService(startNetworkFaultService);
                    }
                } else {
                    Log.d(TAG, "长连接存在");
                }
            }
        }
    };
    
    /**
     * Asks for a check now and reposts itself every 30 seconds until its callbacks are removed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
            handler.postDelayed(this, 30000);
        }
    };

    private Handler helperListener = null;
    
    public GamepadServerBinder mBinder = new GamepadServerBinder();
    
	public class GamepadServerBinder extends Binder {
		public KeepConnectService2 getService() {
			return KeepConnectService2.this;
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
		
			switch(msg.what) {
			// 收到心跳数据
			case NioSocketClient.PUSH_HEARTBEAT:
				// Read by the heartbeat handler's reply check 10 seconds after a send.
				heartbeatReceive = (String) msg.obj;
				break;
				
			// 收到推送数据
			case NioSocketClient.PUSH_DEVICE_INFO:
				if (helperListener != null) {
					// Forwarded with what PUSH_TO_UI_MSG and the client's object unchanged;
					// dropped when no listener is set.
					android.os.Message pushMsg = helperListener.obtainMessage(PUSH_TO_UI_MSG);
					pushMsg.obj = msg.obj;
					helperListener.sendMessage(pushMsg);
				}
				break;
				
			default:
			}
		}
	};
	
	private Handler uuidHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			// 发送失败
			case -1:
				Log.d(TAG, "发送UUID失败" + uuidErrCount);
				workHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The check is queued, so it runs after the count below changes; if it
						// reconnects, startSocketServer sets the count back to 1.
						handler.sendEmptyMessage(1);
						uuidErrCount++;
						if (uuidErrCount >= uuidErrMaxCount) {
							boolean isAppOnForeground = ActivityUtils.appIsRunning(getApplicationContext()) && ActivityUtils.isAppOnForeground(getApplicationContext());
							if (isAppOnForeground) {
								Intent startNetworkFaultService = new Intent(getApplicationContext(), NetworkFaultService.class);
								getApplicationContext().startService(startNetworkFaultService);
							}
							uuidErrCount = 1;
						}
					}
				}, 1000);
				break;
				
			// 发送成功
			case 1:
				Log.d(TAG, "发送UUID成功");
				uuidErrCount = 1;
				handler.removeCallbacks(runnable);
				// Removing first keeps a single check chain running.
				handler.postDelayed(runnable, 60000);
				break;
			}
		}
	};
	
	/**
	 * Every result except what 0 schedules the next send, which keeps the heartbeat chain going.
	 */
	private Handler heartbeatHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			// 发送失败
			case -1:
				Log.d(TAG, "发送心跳测试失败,连接检查");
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
						}, 10000);
					}
				}, 300);
				break;
				
			case 0:
				heartbeatReceive = "";
				break;
				
			// 发送成功
			case 1:
				Log.d(TAG, "发送心跳测试成功");
				// Waits 10 seconds for a reply to land in heartbeatReceive, then judges this
				// heartbeat and sends the next one 10 seconds later.
				workHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (StringUtil.isEmpty(heartbeatReceive)) {
							handler.sendEmptyMessage(1);
							heartbeatErrCount ++;
							Log.d(TAG, "发送后未收到心跳数据,连接检查");
						} else {
							heartbeatErrCount = 0;
							Log.d(TAG, "发送后已收到心跳数据");
						}
						workHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendHeartbeat();
							}
						}, 10000);
					}
				}, 10000);
				break;
			}
		}
	};
	
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        String serverUrl = null;
        if (context != null) {
        	serverUrl = Constants.HttpHost.keepConnectUrl(context);
        }
        // With no URL or a malformed one, IP stays null and no connection or check is ever
        // started.
        if (StringUtil.isEmpty(serverUrl)) {
        	Log.e(TAG, "服务器ip为空");
        } else {
        	URL keepConnectUrl;
			try {
				keepConnectUrl = new URL(serverUrl);
				IP = keepConnectUrl.getHost();
				// A URL that names no explicit port takes its scheme's default port.
				PORT = keepConnectUrl.getPort() != -1 ? keepConnectUrl.getPort() : keepConnectUrl.getDefaultPort();
			} catch (Exception e) {
				Log.e(TAG, "解析服务器ip错误:", e);
			}
        }
        if (IP != null) {
        	startSocketServer();
        }
    }
    
    @Override
    public void onDestroy() {
        // Stops the 30 s checks, the pending heartbeat and the checks already asked for.
        handler.removeCallbacksAndMessages(null);
        workHandler.removeCallbacksAndMessages(null);
        stopSocketServer();
        helperListener = null;
        // The local broadcast reaches only receivers in this app's process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction("com.smartphone.Gateway_change");
        localBroadcastManager.sendBroadcast(intent);
        super.onDestroy();
    }
    
    public void startSocketServer() {
    	// Replaces the field without disconnecting the old client; the check handler's reconnect
    	// path calls stopSocketServer first.
    	tcpClient = new NioSocketClient(new InetSocketAddress(IP, PORT), mHandler);
		tcpClient.start();
		uuidErrCount = 1;
        heartbeatErrCount = 0;
        firstConnectOpen();
    }
    
    public void stopSocketServer() {
    	if (tcpClient != null) {
    		tcpClient.disConnect();
    	}
    }

    public void setHelperListener(Handler handler) {
        this.helperListener = handler;
    }

    /**
     * 首次连接打开，发送UUID
     */
    private void firstConnectOpen() {
    	Log.d(TAG, "首次连接发送UUID");
    	// Ends the previous connection's heartbeat chain, so one chain runs at a time.
    	workHandler.removeCallbacksAndMessages(null);
    	// Queued for the client to send; the outcome returns to uuidHandle.
    	MsgEntity msgItem = new MsgEntity(("UUID=" + DeviceUUID.getMyUUID(getApplicationContext())).getBytes(), uuidHandle);
		tcpClient.addMsgToSendList(msgItem);
		workHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendHeartbeat();
			}
		}, 10000);
    }
    
    /**
     * 发送心跳包
     */
    private void sendHeartbeat() {
    	// The outcome returns to heartbeatHandle, which schedules the next heartbeat.
    	MsgEntity msgItem = new MsgEntity("p".getBytes(), heartbeatHandle);
		tcpClient.addMsgToSendList(msgItem);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
    
}
