/*
 * Keeps one shared binding to KeepConnectService2 and turns the status packets it pushes into
 * cache updates, local broadcasts and alarm records. startService starts and binds the service. On
 * connect the service is given helperHandler, whose messages reach the listener, which parses the
 * JSON and passes device-status packets to deviceStatus. deviceStatus finds the cached Device and
 * broadcasts the change. For an armed device reporting status 1 it also records the alarm in
 * SQLite and broadcasts ALARM, and stopService unbinds and stops the service.
 */
package com.dravitia.http;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;
import com.dravitia.service.KeepConnectService2;
import com.dravitia.sqlite.DBUtils;
import com.dravitia.sqlite.DataBaseManager;
import com.dravitia.sqlite.MySQLiteOpenHelper;
import com.dravitia.utils.Constants;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.DateUtil;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepConnectServiceHelper2 {
	/**
	 * Changed only in the synchronized startService and stopService, so a repeated call of either
	 * does nothing until the other runs.
	 */
	private boolean isServiceStarted = false;
	private static KeepConnectServiceHelper2 instance;
	private static Object instanceLock = new Object();

	private KeepConnectServiceHelper2(Application app, Context context) {
		this.mContext = context;
		this.app = app;
	}

	private IDevicesDao devicesDao = new DeviceDaoImpl();

	/**
	 * Only the first call's app and context are kept; the arguments of later calls are ignored.
	 */
	public static KeepConnectServiceHelper2 getInstance(Application app,
			Context context) {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new KeepConnectServiceHelper2(app, context);
				}
			}
		}
		return instance;
	}

	private KeepConnectService2 gamepadServer = null;

	private Context mContext = null;
	private Application app = null;

	private MessageListener gamepadServerMessageListener = new MessageListener() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case KeepConnectService2.PUSH_TO_UI_MSG:// 收到消息变更

				if (msg.obj != null) {
					String json = (String) msg.obj;

					JSONObject object = null;
					try {
						object = new JSONObject(json);
						// A packet without msgType makes getInt throw, so the catch below logs it
						// and drops it.
						int msgType = object.getInt("msgType");

						JSONObject content = object.optJSONObject("content");
						if (msgType == 1 && content != null) {
							// 设备状态
							deviceStatus(content);
						}

					} catch (Exception e) {
						Log.e("KeepConnectServiceHelper", "解析收到的状态包失败", e);
					}

				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Takes the first entry in the app-wide device list whose id equals the packet's id, e.g. id 7
	 * over ids [3, 7] picks the second entry. Without an id nothing happens, and without a match
	 * no status broadcast goes out.
	 */
	private void deviceStatus(JSONObject object) {
		Device device = null;
		if (!object.has("id")) {
			Log.e("KeepConnectServiceHelper", "设备状态信息解析失败");
			return;
		}
		try {
			int id = object.getInt("id");
			List<Device> deviceList = ((DraviTiaApp) app)
					.getSystemSettingRelated().getDeviceList();
			if (deviceList != null) {
				for (int i = 0; i < deviceList.size(); i++) {
					if (id == deviceList.get(i).getId()) {
						device = deviceList.get(i);
						break;
					}
				}
				if (device != null) {
					int deviceType = device.getType();

					devicesDao.assembleDevice(object, device, deviceType);

					Log.d("KeepConnectServiceHelper", "设备状态变更，广播");
					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
							.getInstance(mContext);
					// Two broadcasts go out: a bare action, then one carrying the matched Device
					// under change_device.
					Intent intent = new Intent();
					intent.setAction("com.smartphone.fast.STATUS_CHANGE");
					localBroadcastManager.sendBroadcast(intent);

					Intent intent2 = new Intent();
					intent2.setAction("com.smartphone.device.STATUS_CHANGE");
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("change_device", device);
					intent2.putExtras(mBundle);
					localBroadcastManager.sendBroadcast(intent2);
				}
			}// 判断是否有警情

			// Any exception in the alarm step is only printed here, so it never leaves the message
			// handler.
			try {
				int deviceType = device.getType();
				if (DataUtils.envControllerMap.containsKey(deviceType)
						|| DataUtils.securityControllerMap.containsKey(deviceType)) {

					int armed = device.getArmed();// 设备的布防状态
					int status = device.getStatus();// 设备的当前的状态
					if (armed == 1&&status==1) {// 设备已经布防并且状态为 报警
						MySQLiteOpenHelper helper = MySQLiteOpenHelper
								.getInstance(mContext, Constants.DB_VERSION);
						DataBaseManager dbm = DataBaseManager
								.getInstance(helper);
						SQLiteDatabase db = dbm.openDatabase();
						// A count of 0 inserts a new alarm record; otherwise the record is updated
						// with count + 1, so a count of 2 is stored as 3.
						int count = DBUtils.alarmExists(db, device.getId());

						if (count == 0) {// 新警情
							DBUtils.insertAlarmInfo(db, device.getId(),
									device.getName(), device.getType(),
									DateUtil.getNowTime(), "报警", Integer
											.parseInt(DateUtil.getNowDateStr()));
						} else {// 旧警情更新
							DBUtils.updateAlarmInfo(db, device.getId(),
									device.getName(), device.getType(),
									DateUtil.getNowTime(), "报警", Integer
											.parseInt(DateUtil.getNowDateStr()),
									count + 1);
						}

						dbm.closeDatabase();
						
						Log.d("KeepConnectServiceHelper", "发生报警，广播");
						LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
								.getInstance(mContext);
						Intent intent = new Intent();
						intent.setAction("com.smartphone.action.ALARM");
						localBroadcastManager.sendBroadcast(intent);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread that first calls
	 * getInstance, and it fails if that thread has no Looper.
	 */
	private Handler helperHandler = new StaticHandler(
			gamepadServerMessageListener);

	public interface MessageListener {
		public void handleMessage(Message msg);
	}

	/**
	 * Holds the listener through a WeakReference, so once the listener has been collected,
	 * messages are dropped.
	 */
	public static class StaticHandler extends Handler {
		WeakReference<MessageListener> listener;

		public StaticHandler(MessageListener l) {
			listener = new WeakReference<MessageListener>(l);
		}

		public StaticHandler(Looper looper, MessageListener l) {
			super(looper);
			listener = new WeakReference<MessageListener>(l);
		}

		@Override
		public void handleMessage(Message msg) {
			MessageListener l = listener.get();
			if (l != null) {
				l.handleMessage(msg);
			}
		}
	}

	/**
	 * Casting the binder to the service's own binder class works only when the service runs in
	 * this process; the service is then given helperHandler for its pushed messages.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			gamepadServer = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			gamepadServer = ((KeepConnectService2.GamepadServerBinder) service)
					.getService();
			gamepadServer.setHelperListener(helperHandler);
		}
	};

	/**
	 * Starting as well as binding keeps the service alive apart from the binding; gamepadServer is
	 * filled in later by onServiceConnected.
	 */
	public synchronized void startService() {
		if (!isServiceStarted) {
			isServiceStarted = true;
			Intent intent = new Intent();
			intent.setClass(mContext, KeepConnectService2.class);
			mContext.startService(intent);
			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public synchronized void stopService() {
		if (isServiceStarted) {
			isServiceStarted = false;
			Intent intent = new Intent();
			intent.setClass(mContext, KeepConnectService2.class);
			// Unbinding comes first because stopService does not destroy a service while a
			// BIND_AUTO_CREATE binding remains.
			mContext.unbindService(mConnection);
			mContext.stopService(intent);
			gamepadServer = null;
		}
	}

	/**
	 * False between startService and onServiceConnected.
	 */
	public boolean isRunning() {
		return isServiceStarted && gamepadServer != null;
	}

	/**
	 * Looks for an exact class-name match among all running services, then also requires this
	 * helper's binding to be live; the labeled break leaves the loop at the first match.
	 */
	public boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (serviceList.size() <= 0) {
			return false;
		} else {
			same: {
				for (int i = 0; i < serviceList.size(); i++) {
					if (serviceList.get(i).service.getClassName().equals(
							className)) {
						isRunning = true;
						break same;
					}
				}
			}

			if (isRunning)
				isRunning = isRunning();

		}
		return isRunning;
	}

}
