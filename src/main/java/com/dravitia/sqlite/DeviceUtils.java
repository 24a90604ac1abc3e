/*
 * Maps rows of the device table to Device objects and writes them back. Both query methods select
 * the same columns and decode them the same way. loadStatus turns the JSON text of load values
 * into ints and display names, and DeviceDaoImpl.actionList turns the trigger and release action
 * columns into lists. Any row that throws while being decoded is skipped and the rest are still
 * returned. insertDevice stores JSONArray arguments as their JSON text for these queries to parse
 * back, and updateDevice rewrites a subset of columns by id.
 */
package com.dravitia.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravitia.dao.IDevicesDao;
import com.dravitia.dao.impl.DeviceDaoImpl;
import com.dravitia.model.Device;
import com.dravitia.utils.DataUtils;
import com.dravitia.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DeviceUtils {

	/**
	 * For a type in DataUtils.changeLightMap, "[30,100]" gives states {30,100} and names
	 * {"30%","100%"}. For any other type, "[0,1]" gives names {"关","开"}, and any nonzero value
	 * counts as "开". "[]" leaves the device unchanged, and malformed JSON throws to the caller.
	 */
	private static void loadStatus(Device device, String json) throws Exception {
		JSONArray jsonArray = new JSONArray(json);
		int[] loadStatus;
		String[] statusName;
		int type = device.getType();
		if (jsonArray != null && jsonArray.length() > 0) {
			loadStatus = new int[jsonArray.length()];
			statusName = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				// optInt yields 0 for a non-integer element, but the percent branch then calls
				// getInt, which throws for it and drops the whole row.
				loadStatus[i] = jsonArray.optInt(i);
				if (DataUtils.changeLightMap.containsKey(type)) {
					// 可调设备显示百分比
					statusName[i] = jsonArray.getInt(i) + "%";
				} else {
					if (loadStatus[i] == 0) {
						statusName[i] = "关";
					} else {
						statusName[i] = "开";
					}
				}
			}
			device.setLoadStatus(loadStatus);
			device.setStatusName(statusName);
		}
	}

	/**
	 * @param offset
	 *            从offset开始查询
	 * @param pageSize
	 *            查询大小
	 */
	public static List<Device> queryDevice(SQLiteDatabase db, int offset, int pageSize) {
		List<Device> devices = new ArrayList<>();
		Cursor cursor = null;
		// Paging uses the same -1 rules as DBUtils.queryAlarmInfo. There is no ORDER BY, so row
		// order is whatever SQLite returns.
		if (offset != -1 && pageSize != -1) {
			cursor = db.rawQuery(
					"select myid,id,name,type,status,armed,signal,loadStatus,loadName,actionType,triggerScene,triggerActions,releaseActionType,releaseActions,releaseScene,triggerEnabled,releaseEnabled,"
							+ "region,open_img,close_img from device limit ?,?",
					new String[] { String.valueOf(offset), String.valueOf(pageSize) });
		} else if (offset != -1 && pageSize == -1) {
			// With only offset given, offset limits the row count: offset 5 returns the first 5
			// devices.
			cursor = db.rawQuery(
					"select myid,id,name,type,status,armed,signal,loadStatus,loadName,actionType,triggerScene,triggerActions,releaseActionType,releaseActions,releaseScene,triggerEnabled,releaseEnabled,"
							+ "region,open_img,close_img from device limit ?",
					new String[] { String.valueOf(offset) });
		} else {
			cursor = db.rawQuery(
					"select myid,id,name,type,status,armed,signal,loadStatus,loadName,actionType,triggerScene,triggerActions,releaseActionType,releaseActions,releaseScene,triggerEnabled,releaseEnabled,"
							+ "region,open_img,close_img from device",
					null);
		}
		IDevicesDao devicesDao = new DeviceDaoImpl();
		String actionStr = null;
		while (cursor.moveToNext()) {
			// The try is per row, so bad JSON or a failing actionList drops only that device, with
			// no log.
			try {
				Device device = new Device();
				// Column 0 (myid) is selected but not read; the device id comes from column 1.
				device.setId(cursor.getInt(1));
				device.setName(cursor.getString(2));
				device.setType(cursor.getInt(3));
				device.setStatus(cursor.getInt(4));
				device.setArmed(cursor.getInt(5));
				device.setSignal(cursor.getInt(6));
				String loadStatusStr = cursor.getString(7);
				// Without load values, the load list is empty and column 8 becomes the only load
				// name; when values exist, loadName is not read.
				if (StringUtil.isEmpty(loadStatusStr)) {
					device.setLoadStatus(new int[] {});
					device.setLoadName(new String[] { cursor.getString(8) });
				} else {
					loadStatus(device, loadStatusStr);
				}
				// 如果为防区设备
				if (device.getArmed() != -1) {
					if (DataUtils.envControllerMap.containsKey(device.getType())
							|| DataUtils.securityControllerMap.containsKey(device.getType())) {
						if (device.getArmed() == 1) { // 设备在防起状态
							if (device.getStatus() == 1) {
								device.setStatusName(new String[] { "报警" });
							} else {
								device.setStatusName(new String[] { "正常" });
							}
						} else {
							device.setStatusName(new String[] { "正常" });
						}
					}
				}
				// The actionType column feeds setSceneType, so the column name and the setter name
				// differ.
				device.setSceneType(cursor.getInt(9));
				device.setTriggerScene(cursor.getInt(10));
				actionStr = cursor.getString(11);
				// Null or empty action text gives an empty list rather than null.
				if (StringUtil.isEmpty(actionStr)) {
					device.setTriggerActions(new ArrayList<>());
				} else {
					device.setTriggerActions(devicesDao.actionList(new JSONArray(actionStr)));
				}
				device.setReleaseActionType(cursor.getInt(12));
				actionStr = cursor.getString(13);
				if (StringUtil.isEmpty(actionStr)) {
					device.setReleaseActions(new ArrayList<>());
				} else {
					device.setReleaseActions(devicesDao.actionList(new JSONArray(actionStr)));
				}
				device.setReleaseScene(cursor.getInt(14));
				device.setTriggerEnabled(cursor.getInt(15));
				device.setReleaseEnabled(cursor.getInt(16));
				device.setRegion(cursor.getInt(17));
				device.setOpenIcon(cursor.getInt(18));
				device.setCloseIcon(cursor.getInt(19));
				devices.add(device);
			} catch (Exception e) {
			}
		}
		if (cursor != null)
			cursor.close();
		return devices;
	}

	/**
	 * Same row mapping as queryDevice, limited to rows with is_user=1 and not paged; changes to
	 * one method's mapping must be copied to the other.
	 */
	public static List<Device> queryUserDevice(SQLiteDatabase db) {
		List<Device> devices = new ArrayList<>();
		Cursor cursor = null;
		cursor = db.rawQuery(
				"select myid,id,name,type,status,armed,signal,loadStatus,loadName,actionType,triggerScene,triggerActions,releaseActionType,releaseActions,releaseScene,triggerEnabled,releaseEnabled,"
						+ "region,open_img,close_img from device where is_user=1",
				null);

		IDevicesDao devicesDao = new DeviceDaoImpl();
		String actionStr = null;
		while (cursor.moveToNext()) {
			try {
				Device device = new Device();
				device.setId(cursor.getInt(1));
				device.setName(cursor.getString(2));
				device.setType(cursor.getInt(3));
				device.setStatus(cursor.getInt(4));
				device.setArmed(cursor.getInt(5));
				device.setSignal(cursor.getInt(6));
				String loadStatusStr = cursor.getString(7);
				if (StringUtil.isEmpty(loadStatusStr)) {
					device.setLoadStatus(new int[] {});
					device.setLoadName(new String[] { cursor.getString(8) });
				} else {
					loadStatus(device, loadStatusStr);
				}
				// 如果为防区设备
				if (device.getArmed() != -1) {
					if (DataUtils.envControllerMap.containsKey(device.getType())
							|| DataUtils.securityControllerMap.containsKey(device.getType())) {
						if (device.getArmed() == 1) { // 设备在防起状态
							if (device.getStatus() == 1) {
								device.setStatusName(new String[] { "报警" });
							} else {
								device.setStatusName(new String[] { "正常" });
							}
						} else {
							device.setStatusName(new String[] { "正常" });
						}
					}
				}
				device.setSceneType(cursor.getInt(9));
				device.setTriggerScene(cursor.getInt(10));
				actionStr = cursor.getString(11);
				if (StringUtil.isEmpty(actionStr)) {
					device.setTriggerActions(new ArrayList<>());
				} else {
					device.setTriggerActions(devicesDao.actionList(new JSONArray(actionStr)));
				}
				device.setReleaseActionType(cursor.getInt(12));
				actionStr = cursor.getString(13);
				if (StringUtil.isEmpty(actionStr)) {
					device.setReleaseActions(new ArrayList<>());
				} else {
					device.setReleaseActions(devicesDao.actionList(new JSONArray(actionStr)));
				}
				device.setReleaseScene(cursor.getInt(14));
				device.setTriggerEnabled(cursor.getInt(15));
				device.setReleaseEnabled(cursor.getInt(16));
				device.setRegion(cursor.getInt(17));
				device.setOpenIcon(cursor.getInt(18));
				device.setCloseIcon(cursor.getInt(19));
				devices.add(device);
			} catch (Exception e) {
			}
		}
		if (cursor != null)
			cursor.close();
		return devices;
	}

	/**
	 * The three JSONArray arguments must not be null, since toString is called on each. isUser 1
	 * makes the row visible to queryUserDevice.
	 */
	public static void insertDevice(SQLiteDatabase db, int deviceId, String deviceName, int deviceType, int status,
			int armed, int signal, JSONArray loadStatus, String loadName, int scenceType, int triggerScence,
			JSONArray triggerActions, int releaseType, int releaseScence, JSONArray releaseActions, int triggerEnable,
			int releaseEnable, int region, int openIcon, int closeIcon, int isUser) {
		ContentValues cv = new ContentValues();
		cv.put("id", deviceId);
		cv.put("name", deviceName);
		cv.put("type", deviceType);
		cv.put("status", status);
		cv.put("armed", armed);
		cv.put("signal", signal);
		// Stored as JSON text such as "[0,1]", which loadStatus parses back when the row is read.
		cv.put("loadStatus", loadStatus.toString());
		cv.put("loadName", loadName);
		cv.put("actionType", scenceType);
		cv.put("triggerScene", triggerScence);
		cv.put("triggerActions", triggerActions.toString());
		cv.put("releaseActionType", releaseType);
		cv.put("releaseScene", releaseScence);
		cv.put("releaseActions", releaseActions.toString());
		cv.put("triggerEnabled", triggerEnable);
		cv.put("releaseEnabled", releaseEnable);
		cv.put("region", region);
		cv.put("open_img", openIcon);
		cv.put("close_img", closeIcon);
		cv.put("is_user", isUser);
		db.insert("device", null, cv);
	}

	/**
	 * 修改device表
	 */
	public static void updateDevice(SQLiteDatabase db, int deviceId, String deviceName, int status, int armed,
			int scenceType, int triggerScence, JSONArray triggerActions, int releaseType, int releaseScence,
			JSONArray releaseActions, int triggerEnable, int releaseEnable, int region) {
		// Matches the id column, not myid. Type, signal, load columns, icons and is_user are left
		// unchanged.
		String where = "id = ?";
		String[] whereValue = { deviceId + "" };
		ContentValues cv = new ContentValues();
		cv.put("name", deviceName);
		cv.put("status", status);
		cv.put("armed", armed);
		cv.put("actionType", scenceType);
		cv.put("triggerScene", triggerScence);
		cv.put("triggerActions", triggerActions.toString());
		cv.put("releaseActionType", releaseType);
		cv.put("releaseScene", releaseScence);
		cv.put("releaseActions", releaseActions.toString());
		cv.put("triggerEnabled", triggerEnable);
		cv.put("releaseEnabled", releaseEnable);
		cv.put("region", region);
		db.update("device", cv, where, whereValue);
	}
}
