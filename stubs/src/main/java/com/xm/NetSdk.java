package com.xm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plain stand-in for the Wi-Fi camera SDK (a device's native SDK, not rebuilt here). It talks to
 * no camera: the cameras it knows come from the Java system property "xm.cameras", read at each
 * call, a list of entries "name,address,port,user,password" separated by ";", for example
 * -Dxm.cameras="cam1,127.0.0.1,34567,admin,;cam2,127.0.0.2,34567,admin,secret".
 * The name also serves as the camera's serial number (cloud logins give it in DevInfo.Ip).
 * SearchDevice lists these cameras; onLoginDevNat gives a positive id for a known camera with the
 * right user and password and 0 otherwise; onRealPlay gives a handle for a logged-in id. No video,
 * PTZ or alarm reaches the app; those calls do nothing.
 */
public class NetSdk {
	private static final String CAMERAS_PROPERTY = "xm.cameras";

	/** Alarm callback; the stand-in raises no alarms. */
	public interface OnAlarmListener {
		void onAlarm(long loginId, int channel, int event, int status, int[] data);
	}

	private static NetSdk instance;
	private final AtomicLong nextId = new AtomicLong(1);
	private final Map<Long, String[]> logins = new ConcurrentHashMap<Long, String[]>();
	private final Map<Long, Long> plays = new ConcurrentHashMap<Long, Long>();

	public static void DevInit() {
		getInstance();
	}

	public static synchronized NetSdk getInstance() {
		if (instance == null) {
			instance = new NetSdk();
		}
		return instance;
	}

	/** Each entry is {name, address, port, user, password}. */
	private static List<String[]> cameras() {
		List<String[]> list = new ArrayList<String[]>();
		String setting = System.getProperty(CAMERAS_PROPERTY, "");
		for (String entry : setting.split(";")) {
			String[] fields = entry.trim().split(",", -1);
			if (fields.length == 5) {
				list.add(fields);
			}
		}
		return list;
	}

	/** The stand-in raises no alarms, so the listener is never called. */
	public void setOnAlarmListener(OnAlarmListener listener) {
	}

	/** Fills out with the known cameras, at most max of them, and returns how many it filled. */
	public int SearchDevice(SearchDeviceInfo[] out, int max, int timeout, boolean flag) {
		int count = 0;
		for (String[] camera : cameras()) {
			if (count >= max || count >= out.length) {
				break;
			}
			SearchDeviceInfo info = new SearchDeviceInfo();
			info.HostName = camera[0];
			info.sSn = camera[0];
			info.HostIP = camera[1];
			info.SSLPort = Integer.parseInt(camera[2].trim());
			info.UserName = camera[3];
			info.PassWord = camera[4];
			info.MaxConn = 1;
			out[count++] = info;
		}
		return count;
	}

	/**
	 * Logs in to the camera whose address and port, or whose name (serial), match info. Returns a
	 * positive login id and sets info.ChanNum to 1, or returns 0 when no camera matches or the user
	 * or password is wrong.
	 */
	public long onLoginDevNat(int wnd, DevInfo info, int[] err, int socketStyle) {
		String user;
		try {
			user = info.UserName == null ? "" : new String(info.UserName, "GBK");
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
		String password = info.PassWord == null ? "" : info.PassWord;
		for (String[] camera : cameras()) {
			boolean sameCamera = camera[0].equals(info.Ip)
					|| (camera[1].equals(info.Ip) && camera[2].trim().equals(String.valueOf(info.TCPPort)));
			if (sameCamera && camera[3].equals(user) && camera[4].equals(password)) {
				long id = nextId.getAndIncrement();
				logins.put(id, camera);
				info.ChanNum = 1;
				return id;
			}
		}
		return 0;
	}

	/** Returns a play handle when loginId is logged in and the channel exists, else 0. */
	public long onRealPlay(int wnd, long loginId, ChnInfo chn) {
		if (!logins.containsKey(loginId) || chn == null || chn.ChannelNo != 0) {
			return 0;
		}
		long handle = nextId.getAndIncrement();
		plays.put(handle, loginId);
		return handle;
	}

	public void onStopRealPlay(long playHandle) {
		plays.remove(playHandle);
	}

	public void onDevLogout(long loginId) {
		logins.remove(loginId);
		plays.values().removeAll(Collections.singleton(loginId));
	}

	/** Video frames: none come from the stand-in. */
	public void setDataCallback(long playHandle) {
	}

	public void onClearChannel() {
	}

	public void SetupAlarmChan(long loginId) {
	}

	public void SetAlarmMessageCallBack() {
	}

	public void onStopAlarmMsg(boolean stop) {
	}

	public void CloseUpgradeHandle(long loginId) {
	}

	/** Pan/tilt commands go nowhere: there is no camera to move. */
	public void PTZControl(long loginId, int channel, int command, boolean stop, int speed, int p6, int p7) {
	}
}
