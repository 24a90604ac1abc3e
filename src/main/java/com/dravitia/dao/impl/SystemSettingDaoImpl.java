/*
 * Fetches the system settings snapshot and its last-change time from the server, and converts the
 * JSON arrays inside that snapshot into model lists. The two network methods post an empty body
 * with the session id and fall back to null or 0 on any failure. The read methods take an array
 * the caller has already pulled out of the snapshot. Each wraps its whole loop in one try, so a
 * malformed entry stops parsing and the method returns whatever was parsed before it, never null.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.ISystemSettingDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;
import com.dravitia.model.Region;
import com.dravitia.model.SystemScene;
import com.dravitia.model.Timer;
import com.dravitia.model.UserScene;
import com.dravitia.model.UserSceneAction;
import com.dravitia.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemSettingDaoImpl implements ISystemSettingDao {
	private final String TAG = SystemSettingDaoImpl.class.getSimpleName();

	/**
	 * Returns the whole reply object, not just its data part, when success is 1, and null
	 * otherwise. The logged error text is the reply's txtIDName when present, else the fixed
	 * message.
	 */
	@Override
	public JSONObject ReadSystemSettings(DraviTiaApp app) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=ReadSystemSettings";

		try {
			String result = HttpUtil.httpPost(url, "", app.getmUser()
					.getSessionId());
			JSONObject obj = new JSONObject(result);

			if (obj.optInt("success", 0) == 1) {
				return obj;
			} else {
				JSONObject error = obj.optJSONObject("error");
				if (error == null) {
					Log.e(TAG, "获取系统设置失败");
				} else {
					Log.e(TAG, error.optString("txtIDName", "获取系统设置失败"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "获取系统设置失败", e);
		}
		return null;
	}

	@Override
	public List<SystemScene> readSystemScenes(JSONArray json) {
		List<SystemScene> systemScenes = new ArrayList<SystemScene>();
		try {
			for (int i = 0; i < json.length(); i++) {
				SystemScene scene = new SystemScene();
				// optJSONObject yields null for an entry that is not an object, and such entries
				// are skipped here. The later readers call getInt on it instead, which ends their
				// parsing.
				JSONObject object = json.optJSONObject(i);
				if (object != null) {
					scene.setId(object.getInt("id"));
					scene.setName(object.getString("name"));
					scene.setTime(object.getInt("time"));
					// A null or absent icon is stored as 0.
					scene.setIcon(object.isNull("icon") ? 0 : object
							.getLong("icon"));
					systemScenes.add(scene);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "解析系统场景失败:", e);
		}
		return systemScenes;
	}

	@Override
	public List<UserScene> readUserScenes(JSONArray json) {
		List<UserScene> userScenes = new ArrayList<UserScene>();
		try {
			for (int i = 0; i < json.length(); i++) {
				UserScene scene = new UserScene();
				JSONObject object = json.optJSONObject(i);
				scene.setId(object.getInt("id"));
				scene.setName(object.getString("name"));
				scene.setIcon(object.isNull("icon") ? 0 : object
						.getLong("icon"));

				List<UserSceneAction> actions = new ArrayList<UserSceneAction>();
				JSONArray items = object.getJSONArray("items");
				if (items != null) {
					for (int j = 0; j < items.length(); j++) {
						UserSceneAction action = new UserSceneAction();
						// From here object points at the current item, not the scene, so any scene
						// field must be read from it before this loop.
						object = items.getJSONObject(j);
						action.setDevice(object.getInt("device"));
						// action, armed and load are optional: absent or JSON null both become -1.
						// device and delay must be present, or parsing stops.
						action.setAction(object.has("action") ? (object
								.isNull("action") ? -1 : object
								.getInt("action")) : -1);
						action.setArmed(object.has("armed") ? (object
								.isNull("armed") ? -1 : object
								.getInt("armed")) : -1);
						action.setLoad(object.has("load") ? (object
								.isNull("load") ? -1 : object.getInt("load"))
								: -1);
						action.setDelay(object.getInt("delay"));
						actions.add(action);
					}
				}
				scene.setItems(actions);
				userScenes.add(scene);
			}
		} catch (Exception e) {
			Log.e(TAG, "解析用户自定义场景失败:", e);
		}
		return userScenes;
	}

	@Override
	public List<Device> readDevices(JSONArray json) {
		// Parsing of devices is left entirely to DeviceDaoImpl.deviceList.
		return new DeviceDaoImpl().deviceList(json);
	}

	@Override
	public List<Integer> readUserDevices(JSONArray json) {
		List<Integer> devices = new ArrayList<Integer>();
		try {
			for (int i = 0; i < json.length(); i++) {
				// Each entry must already be an Integer; any other value throws. Because the
				// built-in ids are appended inside the same try, they are then left out of the
				// returned list too.
				devices.add((Integer) json.get(i));
			}
			// built-in system device ids, always present
			devices.add(1000002);
			devices.add(1000001);
			devices.add(1000003);
		} catch (Exception e) {
			Log.e(TAG, "解析用户设备列表失败:", e);
		}
		return devices;
	}

	@Override
	public List<Desktop> reaDesktops(JSONArray json) {
		List<Desktop> desktops = new ArrayList<Desktop>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject object = json.optJSONObject(i);
				Desktop desktop = new Desktop();
				desktop.setId(object.getInt("id"));
				desktop.setName(object.getString("name"));
				desktop.setType(object.getInt("type"));
				desktop.setAddress(object.getInt("address"));
				desktops.add(desktop);
			}
		} catch (Exception e) {
			Log.e(TAG, "解析桌面快捷失败:", e);
		}
		return desktops;
	}

	@Override
	public List<Timer> readTimers(JSONArray json) {
		List<Timer> timers = new ArrayList<Timer>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject object = json.optJSONObject(i);
				Timer timer = new Timer();
				timer.setId(object.getInt("id"));
				timer.setName(object.getString("name"));
				timer.setType(object.getInt("type"));
				timer.setAddress(object.getInt("address"));
				// load, action and armed follow the same -1 convention as user scene actions.
				timer.setLoad(object.has("load") ? (object.isNull("load") ? -1
						: object.getInt("load")) : -1);
				timer.setAction(object.has("action") ? (object.isNull("action") ? -1
						: object.getInt("action")) : -1);
				timer.setArmed(object.has("armed") ? (object.isNull("armed") ? -1
						: object.getInt("armed")) : -1);
				// isNull is also true for an absent key, so a missing hour, minute or weekday
				// becomes 0, whereas enabled below must be present.
				timer.setHour(object.isNull("hour") ? 0 : object.getInt("hour"));
				timer.setMinute(object.isNull("minute") ? 0 : object
						.getInt("minute"));
				timer.setWeekday(object.isNull("weekday") ? 0 : object
						.getInt("weekday"));
				timer.setEnabled(object.getBoolean("enabled"));
				timers.add(timer);
			}
		} catch (Exception e) {
			Log.e(TAG, "解析定时器失败:", e);
		}
		return timers;
	}

	@Override
	public List<Region> readRegions(JSONArray json) {
		List<Region> regions = new ArrayList<Region>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject object = json.optJSONObject(i);
				Region region = new Region();
				region.setId(object.getInt("id"));
				region.setName(object.getString("name"));
				regions.add(region);
			}
		} catch (Exception e) {
			Log.e(TAG, "解析所属区域失败:", e);
		}
		return regions;
	}

	/**
	 * Returns the time field of the reply's data object on success, or 0 after any failure, so 0
	 * must be read as unknown rather than as a real time.
	 */
	@Override
	public long lastUpdateTime(DraviTiaApp app) {
		String url = Constants.HttpHost.http_host(app
				.getApplicationContext());
		url += "?ActionID=GetSystemUpdateTime";

		try {
			String result = HttpUtil.httpPost(url, "", app.getmUser()
					.getSessionId());
			JSONObject obj = new JSONObject(result);

			if (obj.optInt("success", 0) == 1) {
				JSONObject data = obj.getJSONObject("data");
				return data.getLong("time");
			} else {
				JSONObject error = obj.optJSONObject("error");
				if (error == null) {
					Log.e(TAG, "取系统设置最后修改错误");
				} else {
					Log.e(TAG,
							error.optString("txtIDName", "取系统设置最后修改错误"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "取系统设置最后修改时间失败:", e);
		}

		return 0;
	}

}
