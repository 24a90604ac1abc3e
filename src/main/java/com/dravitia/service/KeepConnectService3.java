/*
 * Keeps a plain TCP socket to the server named by the keep-connect URL and forwards each line the
 * server sends to the bound caller's handler. A background thread opens the socket and posts it to
 * the creating thread, which installs it and starts a reader thread. The reader sends the device
 * UUID, then reads lines with a 10-second timeout, or 20 seconds if Wi-Fi was available at
 * creation. A timeout or read error sends a "p" heartbeat that must be answered within 5 seconds.
 * The isSocketStarted flag is shared by these threads: clearing it ends the reader, and while it
 * is clear a check reconnects; the check runs on demand, or every 30 seconds from 60 seconds after
 * a connect.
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

import com.dravitia.utils.Constants;
import com.dravitia.utils.DeviceUUID;
import com.dravitia.utils.NetworkCheckUtil;
import com.dravitia.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;

public class KeepConnectService3 extends Service {
    private static final String TAG = "KeepConnectService";
    /**
     * Set when a connect attempt starts and cleared by a failure or a stop; while set,
     * startSocketServer starts no second connect thread.
     */
    private boolean isSocketStarted = false;
    
    private String IP;
    private int PORT;
    public static final int GAMEPAD_REQUEST_START_ACTIVITY = 0;
    /**
     * Read timeout of the reader loop, in seconds.
     */
    private int iHeartbeat = 10;
    private Socket clientSocket = null;
    /**
     * Line reader over the current socket, used by both the reader loop and sendHeartbeat.
     */
    private BufferedReader cInputStream = null;

    private Handler workHandler = new Handler();
    
    private Handler handler = new Handler() {  //handle to connect server
        @Override
        public void handleMessage(Message msg) {
            // stopSocketServer clears the flag first, so the startSocketServer call below goes
            // ahead.
            if (!isSocketStarted || clientSocket == null || clientSocket.isClosed()) {
                Log.d(TAG, "重建立长连接");
                stopSocketServer();
                startSocketServer();
            }
        }
    };
    
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(1);
            handler.postDelayed(this, 30000);
        }
    };

    private Handler helperListener = null;
    /**
     * Written by the connect thread and read when the socket is installed on the handler's thread.
     */
    private Socket client = null;
    
    public GamepadServerBinder mBinder = new GamepadServerBinder();
    
	public class GamepadServerBinder extends Binder {
		public KeepConnectService3 getService() {
			return KeepConnectService3.this;
		}
	}

	
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        String serverUrl = null;
        if (context != null) {
        	serverUrl = Constants.HttpHost.keepConnectUrl(context);
        }
        if (StringUtil.isEmpty(serverUrl)) {
        	Log.e(TAG, "服务器ip为空");
        } else {
        	URL keepConnectUrl;
			try {
				keepConnectUrl = new URL(serverUrl);
				IP = keepConnectUrl.getHost();
				PORT = keepConnectUrl.getPort() != -1 ? keepConnectUrl.getPort() : keepConnectUrl.getDefaultPort();
			} catch (Exception e) {
				Log.e(TAG, "解析服务器ip错误:", e);
			}
        }
        
        // Set only here, so a later network change does not alter it.
        if (NetworkCheckUtil.isWifiAvailable(context)) {
        	iHeartbeat = 20;
        }
        
        startSocketServer();
    }
    
    @Override
    public void onDestroy() {
        // Stops the check chain; stopSocketServer then ends the reader loop.
        handler.removeCallbacksAndMessages(null);
        stopSocketServer();
        helperListener = null;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction("com.smartphone.Gateway_change");
        localBroadcastManager.sendBroadcast(intent);
        super.onDestroy();
    }
    
    public void startSocketServer() {
        if (!isSocketStarted) {
            isSocketStarted = true;
            Thread thread = new Thread(new AcceptRunnable());
            thread.start();
        }
        
    }
    
    public void stopSocketServer() {
        try {
            // Clearing the flag, or replacing the socket, ends the reader loop once its current read
            // or sleep finishes.
            isSocketStarted = false;
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
                clientSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setHelperListener(Handler handler) {
        this.helperListener = handler;
    }

    /**
     * 首次连接打开，发送UUID
     */
    private boolean sendUUID() {
    	// Writes "UUID=" and the device UUID with no line ending; returns true when there is no
    	// socket and false only when the write throws.
    	try {
			Log.d(TAG, "首次连接发送UUID");
			if (clientSocket != null) {
				clientSocket.setSoTimeout(5000);
				OutputStream outputStream = clientSocket.getOutputStream();
				outputStream.write(("UUID=" + DeviceUUID.getMyUUID(getApplicationContext())).getBytes());
				outputStream.flush();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "发送UUID失败");
			return false;
		}
    }
    
    /**
     * 发送心跳包
     */
    private boolean sendHeartbeat() {
    	// Returns true after a non-empty reply or when there is no socket; an empty or missing
    	// reply or any exception clears the flag, queues a reconnect and returns false.
    	try {
			Log.e(TAG, "心跳测试");
			if (clientSocket != null) {
				// This 5-second timeout stays on the socket until the reader loop sets its own
				// again.
				clientSocket.setSoTimeout(5000);
				OutputStream outputStream = clientSocket.getOutputStream();
				outputStream.write("p".getBytes());
				outputStream.flush();
				String receiverMessage = cInputStream.readLine();
				// 解码
				if (!StringUtil.isEmpty(receiverMessage)) {
					receiverMessage = URLDecoder.decode(receiverMessage, "UTF-8");
					Log.d(TAG, "收到心跳数据:" + receiverMessage);
					return true;
				}
				Log.e(TAG, "心跳测试无返回，重建立长连接");
				isSocketStarted = false;
				handler.sendEmptyMessage(1);
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "心跳测试失败，重建立长连接");
			isSocketStarted = false;
			handler.sendEmptyMessage(1);
		}
    	return false;
    }
    
    /**
     * Runs the blocking connect off the creating thread.
     */
    public class AcceptRunnable implements Runnable {
        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(IP);
                client = new Socket(serverAddr, PORT);
                // The new socket is handed to the thread that owns workHandler, which installs it,
                // or closes it when the service was stopped meanwhile.
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "已连接");
                        if (isSocketStarted) {
                            onGetClient(client);
                        } else {
                            try {
                                client.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                });
            } catch (IOException e) {
            	// No reconnect is queued here; the cleared flag lets the next check start another
            	// attempt.
            	isSocketStarted = false;
            	Log.e(TAG, "连接到服务器失败:", e);
            }
        }
    }

    private void onGetClient(Socket client) {
        int i = initClientSocket(client);
        if (i == 0) {
        }
        // Scheduled even when init fails: init failure clears the flag, so the periodic check
        // reconnects. One check chain runs at a time.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 60 * 1000);
    }

    /**
     * Reader for one socket: sends the UUID, then loops until the flag clears or a newer socket
     * replaces its own.
     */
    public class ReceiverRunnable implements Runnable {
        // The socket this reader serves; a newer connection ends it.
        private final Socket socket = clientSocket;

        @Override
        public void run() {
        	if (sendUUID()) {
        		while (isSocketStarted && socket == clientSocket) {
                	String receiverMessage = null;
        			try {
        				Log.d(TAG, "等待数据...");
        				// Set on every pass because sendHeartbeat leaves a 5-second timeout; on
        				// Wi-Fi, 20 * 1000 gives 20000 ms.
        				clientSocket.setSoTimeout(iHeartbeat * 1000);
        				receiverMessage = cInputStream.readLine();
        				if (receiverMessage == null) {
        					// End of stream: the server closed the connection, so reconnect.
        					isSocketStarted = false;
        					handler.sendEmptyMessage(1);
        					break;
        				}
        				if (!StringUtil.isEmpty(receiverMessage)) {
	        				// 解码
	        				receiverMessage = URLDecoder.decode(receiverMessage, "UTF-8");
	        				Log.d(TAG, "收到数据:" + receiverMessage);
        				} else {
        					Log.d(TAG, "未读取到数据");
        				}
        				// A completed read marks the connection live.
        				isSocketStarted = true;
        			} catch (SocketTimeoutException e) {
        				Log.e(TAG, "读取数据超时");
        				// The server was quiet for iHeartbeat seconds; an answered heartbeat keeps
        				// the loop going, and a failed one has already queued a reconnect.
        				if (!sendHeartbeat()) {
        					break;
        				}
        			} catch (Exception e) {
            			Log.e(TAG, "读取数据失败:", e);
            			if (!sendHeartbeat()) {
        					break;
        				}
            		}
        			// The posted task reads the msg field when it runs, not when it is posted; a
        			// line that is just "p" is not forwarded, and after a timeout receiverMessage
        			// is null, so nothing is posted.
        			msg = receiverMessage;
                    if (!StringUtil.isEmpty(msg) && !msg.equals("p")) {
                        workHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onGetRequest(msg);
                            }
                        });
                    }
        			try {
        				// One-second pause between reads.
        				Thread.sleep(1000);
        			} catch (Exception e) {
        			}
        		}
        		// A reader that ends after a newer socket was installed leaves the flag alone, so
        		// it does not stop the new connection.
        		if (socket == clientSocket) {
        			isSocketStarted = false;
        		}
        	} else {
        		// A failed UUID write drops the connection and queues a reconnect.
        		isSocketStarted = false;
        		handler.sendEmptyMessage(1);
        	}
        }
    }

    /**
     * Returns 0 on success, or -1 with the flag cleared after an IOException; closing the previous
     * socket makes a read blocked on it by the previous reader fail, and the socket installed is
     * the one in the client field.
     */
    private int initClientSocket(Socket cSocket) {
        try {
        	Log.d(TAG, "初始化");
        	if (cInputStream != null) {
        		cInputStream.close();
        		cInputStream = null;
        	}
        	if (clientSocket != null) {
        		clientSocket.close();
        		clientSocket = null;
        	}
        	clientSocket = client;
        	cInputStream = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
        	// Built after clientSocket is set, so the reader captures this socket as its own.
        	Thread thread = new Thread(new ReceiverRunnable());
            thread.start();
        } catch (IOException e) {
        	Log.e(TAG, "初始化失败:", e);
            isSocketStarted = false;
            return -1;
        }
        return 0;
    }
    
    private String msg = "";
    private void onGetRequest(String request) {
        if (request != null) {
            receiverMessage(request);
        }
    }

    private void receiverMessage(String message) {
        if (helperListener != null) {
            Log.d(TAG, "收到数据，回调主程序");
            // Sent with what GAMEPAD_REQUEST_START_ACTIVITY and the decoded line as obj; dropped
            // when no listener is set.
            Message msg = helperListener.obtainMessage(GAMEPAD_REQUEST_START_ACTIVITY, message);
            helperListener.sendMessage(msg);
        }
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
