/*
 * Fetches, parses and updates the user's devices through a server that takes an ActionID query
 * parameter on one host URL. Every request is an HTTP POST that carries the logged-in user's
 * session id, and a reply counts as accepted only when its "success" field is 1. ReadOnlineDevices
 * hands the reply's data array to deviceList, which calls device() once per entry and then appends
 * three virtual devices built locally. assembleDevice merges a partial update into an existing
 * Device, and resetStatus rebuilds display labels from cached load states without any network
 * call. The remaining methods each send one command and report acceptance.
 */
package com.dravitia.dao.impl;

import android.util.Log;

import com.dravitia.R;
import com.dravitia.DraviTiaApp;
import com.dravitia.dao.IDevicesDao;
import com.dravitia.http.HttpUtil;
import com.dravitia.model.Device;
import com.dravitia.model.Response;
import com.dravitia.model.UserSceneAction;
import com.dravitia.utils.Constants.HttpHost;
import com.dravitia.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no instance state apart from the log tag, so each call depends only on its arguments and
 * on what the app object returns.
 */
public class DeviceDaoImpl implements IDevicesDao{
	public static final String TAG = "DeviceDaoImpl";
	/**
	 * Returns the parsed list, three virtual devices included, only when success is 1. A different
	 * code, a missing "data" array (getJSONArray throws rather than returning null), or any
	 * network or parse failure produces null rather than an empty list, so callers must check for
	 * null.
	 */
	@Override
	public List<Device> ReadOnlineDevices(DraviTiaApp app) {
		List<Device> deviceList = new ArrayList<Device>();
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=ReadOnlineDevices";
		try {
			// The request body is empty because this call needs only the session. A missing user
			// makes this line throw, and the catch below turns that into a null result.
			String result = HttpUtil.httpPost(url, "", app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			// optInt gives 0 when "success" is absent or not numeric, so such a reply takes the
			// failure branch.
			int code = jsonObject.optInt("success");
			if(code == 1){
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				if(jsonArray != null){
					deviceList = deviceList(jsonArray);
				}
				return deviceList;
			}else{
				// If the reply has no "error" object, optJSONObject returns null and this line
				// throws; the catch logs the exception and the method still returns null.
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
			
		} catch (Exception e) {
			Log.e(TAG, "获取在线设备列表失败",e);
		}
		return null;
	}
	
	/**
	 * Builds the list in array order and skips entries that device() rejects. The three virtual
	 * devices are appended even when the array is empty, so an empty array yields exactly three
	 * devices. If an element is not a JSON object, getJSONObject throws and the loop stops there:
	 * devices parsed so far are kept, but the virtual devices are not appended.
	 */
	@Override
	public List<Device> deviceList(JSONArray jsonArray){
		List<Device> deviceList = new ArrayList<Device>();
		try {
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject jb = jsonArray.getJSONObject(i);
				Device device = device(jb);
				if(device != null){
					deviceList.add(device);
				}
			}
			//追加本地虚拟设备
			deviceList.add(virtualWIFI());
			deviceList.add(virtualPMI());
			deviceList.add(virtualInfrared());
		} catch (Exception e) {
			Log.e(TAG, "解析设备列表失败:",e);
		}
		return deviceList;
	}

	/**
	 * Converts one server entry into a Device, or returns null when anything fails. "id", "name",
	 * "region", "type", "loadStatus" and "loadName" are read with throwing getters, so a missing
	 * key among them discards the whole device. The other fields fall back to defaults when absent
	 * or JSON null.
	 */
	@Override
	public Device device(JSONObject jb) {
		Device device = null;
		try {
			device = new Device();
			device.setId(jb.getInt("id"));
			device.setName(jb.getString("name"));
			device.setRegion(jb.getInt("region"));
			// optInt gives 0 when "signal" is absent, so signal is the only top-level numeric
			// field that is not required.
			device.setSignal(jb.optInt("signal"));
			device.setType(jb.getInt("type"));
			JSONArray ja = jb.getJSONArray("loadStatus");
			// The type is kept in a local variable because the label rules and the icon switch
			// below both depend on it.
			int type = jb.getInt("type");
			// getJSONArray never returns null. An empty array leaves load status and labels at
			// whatever a new Device holds.
			if(ja != null  && ja.length() > 0 ){
				
				int[] s = new int[ja.length()];
				String[] sname = new String[ja.length()];
				
				for(int j = 0; j < ja.length(); j++){
					s[j] = ja.optInt(j);
					// Types found in changeLightMap get a percentage label, so 60 becomes "60%".
					// Other types get an off label for 0 and an on label for any other value; for
					// example, [0, 2] gives off, then on. The label uses getInt while s[j] uses
					// optInt, so a non-numeric element makes this line throw and discards the
					// device.
					if(DataUtils.changeLightMap.containsKey(type)){//调光模块
						sname[j] =  ja.getInt(j)+"%";
					}else{//普通多路模块
						if(s[j] == 0){
							sname[j] =  "关";
						}else{
							sname[j] =  "开";
						}
					}
				}
				device.setLoadStatus(s);
				device.setStatusName(sname);
			}
			
			// Load names are copied in order. optString turns a JSON null element into a string
			// rather than failing.
			JSONArray loadname = jb.getJSONArray("loadName");
			if(loadname  != null  && loadname.length() > 0 ){
				String[] lname = new String[loadname.length()];
				for(int j = 0; j < loadname.length(); j++){
					lname[j] = loadname.optString(j);
				}
				device.setLoadName(lname);
			}
			// -1 records that the server sent no action type; the release action type further down
			// follows the same rule.
			if( jb.has("actionType")&& !jb.isNull("actionType")){
				device.setSceneType(jb.getInt("actionType"));	
			}else{
				device.setSceneType(-1);
			}
			
			// When triggerScene is absent, the Device keeps its default value, unlike the action
			// types, which are set to -1.
			if( jb.has("triggerScene") && !jb.isNull("triggerScene")){
				device.setTriggerScene(jb.getInt("triggerScene"));
			}
			
			if( jb.has("triggerActions") && !jb.isNull("triggerActions")){
				// This try is nested so that a bad action list cannot discard the device.
				// actionList also catches its own parse errors and returns the actions read before
				// the failure.
				try{
					device.setTriggerActions(actionList(jb.optJSONArray("triggerActions")));
				}catch(Exception e){
					Log.e(TAG, "解析感应器触发动作列表失败:",e);
				}
			}
			
			if( jb.has("releaseActionType")&& !jb.isNull("releaseActionType")){
				device.setReleaseActionType(jb.getInt("releaseActionType"));	
			}else{
				device.setReleaseActionType(-1);
			}
			
			if( jb.has("releaseScene") && !jb.isNull("releaseScene")){
				device.setReleaseScene(jb.getInt("releaseScene"));
			}
			
			if( jb.has("releaseActions") && !jb.isNull("releaseActions")){
				try{
					device.setReleaseActions(actionList(jb.optJSONArray("releaseActions")));
				}catch(Exception e){
					Log.e(TAG, "解析感应器恢复动作列表失败:",e);
				}
			}
			// isNull is true for a missing key as well as a JSON null, so a device sent without
			// "status" gets status 0.
			if(!jb.isNull("status")){
				device.setStatus(jb.getInt("status"));
			}else{
				device.setStatus(0);
			}
			// Armed must be parsed after status. For types listed in envControllerMap or
			// securityControllerMap, the per-load labels set above are replaced by one label: an
			// alarm label only when armed is 1 and status is 1, and a normal label otherwise. A
			// missing armed value is stored as -1, and the load labels stay.
			if(!jb.isNull("armed")){
				device.setArmed(jb.getInt("armed"));
				
				if(DataUtils.envControllerMap.containsKey(type) || DataUtils.securityControllerMap.containsKey(type)){
					if(device.getArmed() == 1){
						if(device.getStatus() == 1){
							device.setStatusName(new String[]{"报警"});
						}else{
							device.setStatusName(new String[]{"正常"});
						}
					}else{
						device.setStatusName(new String[]{"正常"});
					}
					
				}
			}else{
				device.setArmed(-1);
			}
			
			// The enabled flags are set only when present; otherwise the Device keeps its
			// defaults.
			if(!jb.isNull("triggerEnabled")){
				device.setTriggerEnabled(jb.getInt("triggerEnabled"));
			}
			if(!jb.isNull("releaseEnabled")){
				device.setReleaseEnabled(jb.getInt("releaseEnabled"));
			}
			// Picks the closed and open drawables from the type. Types 1, 3, 5 and 6 share the
			// pair that the default case also uses, and types without a case, such as 10, 13 and
			// 18, fall through to that default pair.
			switch(type){
			case 1:
				device.setCloseIcon(R.drawable.twoj_close);
				device.setOpenIcon(R.drawable.twoj_open);
				break;
			case  2:
				device.setCloseIcon(R.drawable.fourj_close);
				device.setOpenIcon(R.drawable.fourj_open);
				break;
			case  3:
				device.setCloseIcon(R.drawable.twoj_close);
				device.setOpenIcon(R.drawable.twoj_open);
				break;
			case  4:
				device.setCloseIcon(R.drawable.fourj_close);
				device.setOpenIcon(R.drawable.fourj_open);
				break;
			case  5:
				device.setCloseIcon(R.drawable.twoj_close);
				device.setOpenIcon(R.drawable.twoj_open);
				break;
			case  6:
				device.setCloseIcon(R.drawable.twoj_close);
				device.setOpenIcon(R.drawable.twoj_open);
				break;
			case  7:
				device.setCloseIcon(R.drawable.receptacle_close);
				device.setOpenIcon(R.drawable.receptacle_open);
				break;
			case  8:
				device.setCloseIcon(R.drawable.fourj_close);
				device.setOpenIcon(R.drawable.fourj_open);
				break;
			case  9:
				device.setCloseIcon(R.drawable.yk_close);
				device.setOpenIcon(R.drawable.yk_open);
				break;
			case  11:
				device.setCloseIcon(R.drawable.device_door_close);
				device.setOpenIcon(R.drawable.device_door_open);
				break;
			case  12:
				device.setCloseIcon(R.drawable.jj_btn_close);
				device.setOpenIcon(R.drawable.jj_btn_open);
				break;
			case  14:
				device.setCloseIcon(R.drawable.yw_ganying_close);
				device.setOpenIcon(R.drawable.yw_ganying_open);
				break;
			case  15:
				device.setCloseIcon(R.drawable.bg_ganying_close);
				device.setOpenIcon(R.drawable.bg_ganying_open);
				break;
			case  16:
				device.setCloseIcon(R.drawable.xs_ganying_close);
				device.setOpenIcon(R.drawable.xs_ganying_open);
				break;
			case  17:
				device.setCloseIcon(R.drawable.jh_close);
				device.setOpenIcon(R.drawable.jh_open);
				break;
			case  19:
				device.setCloseIcon(R.drawable.ck_controll_close);
				device.setOpenIcon(R.drawable.ck_controll_open);
				break;
			default:
				device.setCloseIcon(R.drawable.twoj_close);
				device.setOpenIcon(R.drawable.twoj_open);
				break;
			}
			// Records the parse time in milliseconds. assembleDevice later sets this value only
			// from the reply's "time" field.
			device.setTimeFlag(System.currentTimeMillis());
		} catch (Exception e) {
			// Any exception in the steps above ends here. The partly filled Device is dropped and
			// null is returned, and deviceList skips null results.
			Log.e(TAG, "解析设备失败:",e);
			device = null;
		}
		return device;
	}
	
	/**
	 * The virtual devices never pass through device(), so each sets its own icons directly. The
	 * three share region 1, signal 99 and armed 1, and have fixed ids 1000001, 1000002 and
	 * 1000003.
	 */
	private Device virtualWIFI(){
		Device device = new Device();
		device.setId(1000001);
		device.setName("WIFI摄像头");
		device.setRegion(1);
		device.setSignal(99);
		device.setType(11);
		// Its load arrays are empty, so resetStatus never gives this device per-load labels.
		device.setLoadStatus(new int[]{});
		device.setStatusName(new String[]{"布防"});
		device.setLoadName(new String[]{});
		device.setSceneType(0);
		device.setTriggerScene(0);
		device.setTriggerActions(null);
		device.setReleaseActionType(0);
		device.setReleaseActions(null);
		device.setStatus(0);
		device.setArmed(1);
		device.setTriggerEnabled(0);
		device.setReleaseEnabled(0);
		device.setCloseIcon(R.drawable.device_camera_close);
		device.setOpenIcon(R.drawable.device_camera_open);
		return device;
	}
	
	/**
	 * Type 14 here matches the type code that device() maps to one sensor icon pair, but the icons
	 * set below are what this device displays.
	 */
	private Device virtualPMI(){
		Device device = new Device();
		device.setId(1000002);
		device.setName("Q Air");
		device.setRegion(1);
		device.setSignal(99);
		device.setType(14);
		device.setLoadStatus(new int[]{1});
		device.setStatusName(new String[]{"正常"});
		device.setLoadName(new String[]{"开"});
		device.setSceneType(0);
		device.setTriggerScene(0);
		device.setTriggerActions(null);
		device.setReleaseActionType(0);
		device.setReleaseActions(null);
		device.setStatus(0);
		device.setArmed(1);
		device.setTriggerEnabled(0);
		device.setReleaseEnabled(0);
		device.setCloseIcon(R.drawable.device_pmi_close);
		device.setOpenIcon(R.drawable.device_pmi_open);
		return device;
	}

	/**
	 * Uses type 18, which has no case of its own in device()'s switch. The explicit icons below
	 * make that irrelevant.
	 */
	private Device virtualInfrared(){
		Device device = new Device();
		device.setId(1000003);
		device.setName("Q蝶");
		device.setRegion(1);
		device.setSignal(99);
		device.setType(18);
		device.setLoadStatus(new int[]{1});
		device.setStatusName(new String[]{"正常"});
		device.setLoadName(new String[]{"开"});
		device.setSceneType(0);
		device.setTriggerScene(0);
		device.setTriggerActions(null);
		device.setReleaseActionType(0);
		device.setReleaseActions(null);
		device.setStatus(0);
		device.setArmed(1);
		device.setTriggerEnabled(0);
		device.setReleaseEnabled(0);
		device.setCloseIcon(R.drawable.device_infrared_close);
		device.setOpenIcon(R.drawable.device_infrared_open);
		return device;
	}
	
	/**
	 * Merges a partial server update into an existing Device in place. The type comes from the
	 * caller because the update may not include it. Only "name", "region", "signal", "time",
	 * "loadStatus" and "loadName" are skipped when absent. Missing action types and armed are
	 * reset to -1, and a missing status is reset to 0. An exception partway through leaves d with
	 * the fields already written, and icons are never changed here.
	 */
	@Override
	public void assembleDevice(JSONObject object,Device d,int type){
		try {
			if( object.has("name")){
				d.setName(object.getString("name"));
			}
			if( object.has("region")){
				d.setRegion(object.getInt("region"));
			}
			if( object.has("signal")){
				d.setSignal(object.getInt("signal"));
			}
			if( object.has("time")){
				d.setTimeFlag(object.getLong("time"));
			}
			if( object.has("loadStatus")){
				JSONArray ja = object.getJSONArray("loadStatus");
				
				// An empty loadStatus array keeps the previous load states and labels. A non-empty
				// one replaces both and uses the same percentage or on/off rule as device().
				if(ja != null  && ja.length() > 0 ){
					int[] s = new int[ja.length()];
					String[] sname = new String[ja.length()];
					for(int j = 0; j < ja.length(); j++){
						s[j] = ja.optInt(j);
						if(DataUtils.changeLightMap.containsKey(type)){//调光模块
							sname[j] =  ja.getInt(j)+"%";
						}else{//普通多路模块
							if(s[j] == 0){
								sname[j] =  "关";
							}else{
								sname[j] =  "开";
							}
						}
					}
					d.setLoadStatus(s);
					d.setStatusName(sname);
				}
			}
			if( object.has("loadName")){
				JSONArray loadname = object.getJSONArray("loadName");
				
				if(loadname  != null  && loadname.length() > 0 ){
					String[] lname = new String[loadname.length()];
					for(int j = 0; j < loadname.length(); j++){
						lname[j] = loadname.optString(j);
					}
					d.setLoadName(lname);
				}
			}
			// Unlike the keys above, absence is not neutral here, because the action type is reset
			// to -1.
			if( object.has("actionType")&& !object.isNull("actionType")){
				d.setSceneType(object.getInt("actionType"));	
			}else{
				d.setSceneType(-1);
			}
			
			if( object.has("triggerScene") && !object.isNull("triggerScene")){
				d.setTriggerScene(object.getInt("triggerScene"));
			}
			
			if( object.has("triggerActions") && !object.isNull("triggerActions")){
				try{
					d.setTriggerActions(actionList(object.optJSONArray("triggerActions")));
				}catch(Exception e){
					Log.e("KeepConnectServiceHelper", "解析感应器触发动作列表失败:",e);
				}
			}
			
			if( object.has("releaseActionType")&& !object.isNull("releaseActionType")){
				d.setReleaseActionType(object.getInt("releaseActionType"));	
			}else{
				d.setReleaseActionType(-1);
			}
			
			if( object.has("releaseScene") && !object.isNull("releaseScene")){
				d.setReleaseScene(object.getInt("releaseScene"));
			}
			
			if( object.has("releaseActions") && !object.isNull("releaseActions")){
				try{
					d.setReleaseActions(actionList(object.optJSONArray("releaseActions")));
				}catch(Exception e){
					Log.e("KeepConnectServiceHelper", "解析感应器恢复动作列表失败:",e);
				}
			}
			if(!object.isNull("status")){
				d.setStatus(object.getInt("status"));
			}else{
				d.setStatus(0);
			}
			// As in device(), status is set before armed is read, so the alarm/normal label
			// reflects this update's status. For controller types it replaces any load labels
			// written above.
			if(!object.isNull("armed")){
				d.setArmed(object.getInt("armed"));
				if(DataUtils.envControllerMap.containsKey(type) || DataUtils.securityControllerMap.containsKey(type)){
					if(d.getArmed() == 1){
						if(d.getStatus() == 1){
							d.setStatusName(new String[]{"报警"});
						}else{
							d.setStatusName(new String[]{"正常"});
						}
					}else{
						d.setStatusName(new String[]{"正常"});
					}
					
				}
			}else{
				d.setArmed(-1);
			}
			
			if(!object.isNull("triggerEnabled")){
				d.setTriggerEnabled(object.getInt("triggerEnabled"));
			}
			if(!object.isNull("releaseEnabled")){
				d.setReleaseEnabled(object.getInt("releaseEnabled"));
			}
		} catch (Exception e) {
			Log.e(TAG, "解析设备失败:",e);
		}
	}

	/**
	 * A null array yields an empty list. "device" and "delay" are required in each element, while
	 * "action", "armed" and "load" become -1 when absent or null. The first failing element ends
	 * parsing, and the method returns the actions before it. For example,
	 * [{device:5,delay:0},{device:6}] gives one action: device 5, action -1, armed -1, load -1,
	 * delay 0.
	 */
	@Override
	public List<UserSceneAction> actionList(JSONArray array) {
		List<UserSceneAction> items = new ArrayList<UserSceneAction>();
		if(array != null){
			try {
				for(int j = 0; j < array.length(); j++){
					UserSceneAction action = new UserSceneAction();
					
					JSONObject oj = array.getJSONObject(j);
					action.setDevice(oj.getInt("device"));
					
					action.setAction(oj.has("action") ?
							(oj.isNull("action")  ? -1:oj.getInt("action")) :
							-1);
					
					action.setArmed( oj.has("armed") ? 
							(oj.isNull("armed") ? -1 :oj.getInt("armed")) :
							-1);
					
					action.setLoad(oj.has("load")  ?  
							(oj.isNull("load") ? -1:oj.getInt("load")): 
							-1);
					
					action.setDelay(oj.getInt("delay"));
					
					items.add(action);
				}
			} catch (Exception e) {
				// Errors are printed rather than rethrown, so callers cannot tell a partial list
				// from a complete one.
				e.printStackTrace();
			}
		}
		return items;
	}
	
	/**
	 * Posts params as the JSON body with the ActionID UpdateDeviceStatus and returns true only
	 * when success is 1. A different code, a null params, a missing session or any exception
	 * returns false. The command methods below follow the same steps and differ in the ActionID
	 * and the log text.
	 */
	@Override
	public boolean UpdateDeviceStatus(DraviTiaApp app,JSONObject params){
		// This flag is only returned on the success branch; every other path returns false.
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=UpdateDeviceStatus";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "获取在线设备列表失败",e);
		}
		return false;
	}
	
	/**
	 * Sends the KeyPress action with the same true/false result rules.
	 */
	@Override
	public boolean keyPress(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=KeyPress";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "获取在线设备列表失败",e);
		}
		return false;
	}
	
	/**
	 * Sends UpdateDeviceProfile and returns true only when the server reports success 1.
	 */
	@Override
	public boolean UpdateDeviceProfile(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=UpdateDeviceProfile";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "修改系统中的设备属性",e);
		}
		return false;
	}
	
	/**
	 * Sends UpdateSensorTriggerAction. Its counterpart for release actions is
	 * UpdateSensorReleaseAction below.
	 */
	@Override
	public boolean UpdateSensorTriggerAction(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=UpdateSensorTriggerAction";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设置感应器触发时执行的动作",e);
		}
		return false;
	}
	
	/**
	 * Sends UpdateDeviceLoadName. The local Device's load names are not changed here.
	 */
	@Override
	public boolean UpdateDeviceLoadName(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=UpdateDeviceLoadName";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "修改设备的回路名称",e);
		}
		return false;
	}
	
	/**
	 * Rebuilds statusName for each cached user device from its stored load status, mutating the
	 * Device objects in place. Devices with loads are labelled as in device(); for example, dimmer
	 * loads [40] give "40%". Controller-type devices without loads get a disarm label for armed 0
	 * and an arm label for other values except -1. A device with armed -1 keeps its labels.
	 */
	@Override
	public void resetStatus(DraviTiaApp app){
		List<Device> deviceList  = app.getSystemSettingRelated().getUserDevices();
		// A null device list means nothing is relabelled.
		if(deviceList !=null ){
			for(int i=0;i<deviceList.size();i++){
				Device device = deviceList.get(i);
				// Only statusName is replaced; the array s is a working copy, and the stored load
				// status is left as it was.
				int[] status = device.getLoadStatus();
				if(status != null  && status.length > 0 ){
					int[] s = new int[status.length];
					String[] sname = new String[status.length];
					for(int j = 0; j < status.length; j++){
						s[j] = status[j];
						if(DataUtils.changeLightMap.containsKey(device.getType())){//调光模块
							sname[j]  = status[j]+"%";
						}else{//普通多路模块
							if(s[j] == 0){
								sname[j] = "关";
							}else{
								sname[j] = "开";
							}
						}
					}
					device.setStatusName(sname);
				}else{
					// This branch replaces any alarm or normal label that device() or
					// assembleDevice set, so the outcome depends on whether this method runs after
					// parsing.
					if(DataUtils.envControllerMap.containsKey(device.getType()) || DataUtils.securityControllerMap.containsKey(device.getType())){
						if(device.getArmed() != -1){
							if(device.getArmed()  == 0){
								device.setStatusName(new String[]{"撤防"});
							}else{
								device.setStatusName(new String[]{"布防"});
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends the AddUserDevices action. The local cached device list is not changed.
	 */
	@Override
	public boolean addUserDevice(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=AddUserDevices";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				return success;
			} else {
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "添加用户设备失败:", e);
		}
		return false;
	}
	
	/**
	 * Sends the DeleteUserDevices action. The local cached device list is not changed.
	 */
	@Override
	public boolean deleteUserDevice(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=DeleteUserDevices";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				return success;
			} else {
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "删除用户设备失败:", e);
		}
		return false;
	}
	
	/**
	 * Sends Arm; disArm below sends Disarm with the same result rules. Neither changes the local
	 * armed value.
	 */
	@Override
	public boolean arm(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=Arm";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				return success;
			} else {
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设备布防失败:", e);
		}
		return false;
	}
	
	@Override
	public boolean disArm(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=Disarm";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				return success;
			} else {
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设备撤防失败:", e);
		}
		return false;
	}
	
	/**
	 * Sends UpdateSensorReleaseAction, which pairs with UpdateSensorTriggerAction above.
	 */
	@Override
	public boolean UpdateSensorReleaseAction(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=UpdateSensorReleaseAction";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设置感应器触发时执行的动作",e);
		}
		return false;
	}
	
	/**
	 * Sends EnableTrigger; DisableTrigger, EnableRelease and DisableRelease below follow the same
	 * steps. The local enabled flags are not changed.
	 */
	@Override
	public boolean EnableTrigger(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=EnableTrigger";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设置感应器触发时执行的动作",e);
		}
		return false;
	}
	
	@Override
	public boolean DisableTrigger(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=DisableTrigger";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设置感应器触发时执行的动作",e);
		}
		return false;
	}
	
	@Override
	public boolean EnableRelease(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=EnableRelease";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设置感应器触发时执行的动作",e);
		}
		return false;
	}
	
	@Override
	public boolean DisableRelease(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=DisableRelease";
		try {
			String result = HttpUtil.httpPost(url, params.toString(), app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if(code == 1){
				return success; 
			}else{
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "设置感应器触发时执行的动作",e);
		}
		return false;
	}
	
	
	/**
	 * Returns a Response instead of a boolean so the caller can show a message. It starts as code
	 * 0 with the default failure message and becomes code 1 with the success message only when
	 * success is 1. On any exception, the Response keeps its starting values.
	 */
	@Override
	public Response<String> startNetworking(DraviTiaApp app,JSONObject params){
		Response<String> response = new Response<String>();
		response.setCode(0);
		response.setMessage("启动组网模式失败");
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=StartNetworking";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				response.setCode(1);
				response.setMessage("已启动组网模式");
			} else {
				// Checking for "error" first means that a failure reply without it keeps the
				// default message instead of throwing. When present, the server's txtIDName text
				// becomes the message.
				if(jsonObject.has("error")){
					response.setMessage(jsonObject.optJSONObject("error").optString("txtIDName"));
					Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
				}else{
					Log.e(TAG, "启动组网模式失败");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "启动组网模式失败:", e);
		}
		return response;
	}
	
	/**
	 * Sends SwitchToGlobalScene and returns true only when success is 1.
	 */
	@Override
	public boolean switchToGlobalScene(DraviTiaApp app, JSONObject params) {
		boolean success = true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=SwitchToGlobalScene";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				return success;
			} else {
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "启用全局场景",e);
		}
		return false;
	}

	/**
	 * Sends the Resume action with the same true/false result rules as the other command methods.
	 */
	@Override
	public boolean resume(DraviTiaApp app,JSONObject params){
		boolean success= true;
		String url = HttpHost.http_host(app.getApplicationContext());
		url += "?ActionID=Resume";
		try {
			String result = HttpUtil.httpPost(url, params.toString(),
					app.getmUser().getSessionId());
			JSONObject jsonObject = new JSONObject(result);
			int code = jsonObject.optInt("success");
			if (code == 1) {
				return success;
			} else {
				Log.e(TAG, jsonObject.optJSONObject("error").optString("txtIDName"));
			}
		} catch (Exception e) {
			Log.e(TAG, "恢复初始功能", e);
		}
		return false;
	}
}
