/*
 * Declares a read of system settings from the app as one JSONObject. It also declares converters
 * that each take a JSONArray and return a typed list.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;
import com.dravitia.model.Desktop;
import com.dravitia.model.Device;
import com.dravitia.model.Region;
import com.dravitia.model.SystemScene;
import com.dravitia.model.Timer;
import com.dravitia.model.UserScene;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISystemSettingDao {

	JSONObject ReadSystemSettings(DraviTiaApp application);

	List<UserScene> readUserScenes(JSONArray jsonUserScenes);

	List<Region> readRegions(JSONArray jsonRegions);

	List<Desktop> reaDesktops(JSONArray jsonDesktops);

	List<Device> readDevices(JSONArray jsonDevices);

	List<SystemScene> readSystemScenes(JSONArray jsonSystemScenes);

	/**
	 * Returns plain Integer values rather than Device models.
	 */
	List<Integer> readUserDevices(JSONArray jsonUserDevices);

	List<Timer> readTimers(JSONArray JSONTimers);

	/**
	 * The only other call taking the app; it returns a long.
	 */
	long lastUpdateTime(DraviTiaApp application);
}
