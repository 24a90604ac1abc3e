/*
 * Declares device operations in two groups. One group takes the app object, mostly with a JSON
 * parameter and a boolean result. The other group holds JSON-to-model helpers that take only JSON
 * input.
 */
package com.dravitia.dao;

import com.dravitia.DraviTiaApp;
import com.dravitia.model.Device;
import com.dravitia.model.Response;
import com.dravitia.model.UserSceneAction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IDevicesDao {

    boolean addUserDevice(DraviTiaApp application, JSONObject param);

    boolean deleteUserDevice(DraviTiaApp application, JSONObject param);

    boolean arm(DraviTiaApp application, JSONObject jsonParam);

    boolean disArm(DraviTiaApp application, JSONObject jsonParam);

    boolean resume(DraviTiaApp application, JSONObject jsonParam);

    boolean EnableTrigger(DraviTiaApp application, JSONObject jsonParam);

    boolean DisableTrigger(DraviTiaApp application, JSONObject jsonParam);

    boolean EnableRelease(DraviTiaApp application, JSONObject jsonParam);

    boolean DisableRelease(DraviTiaApp application, JSONObject jsonParam);

    /**
     * The only call here returning a Response, typed to String, instead of a plain boolean.
     */
    Response<String> startNetworking(DraviTiaApp application, JSONObject jsonParam);

    boolean keyPress(DraviTiaApp application, JSONObject jsonParam);

    // 更新传感器联动动作(radio)
    boolean UpdateSensorTriggerAction(DraviTiaApp application, JSONObject jsonParam);

    boolean UpdateSensorReleaseAction(DraviTiaApp application, JSONObject jsonParam);

    boolean UpdateDeviceStatus(DraviTiaApp application, JSONObject jsonParam);

    boolean UpdateDeviceLoadName(DraviTiaApp application, JSONObject jsonParam);

    boolean UpdateDeviceProfile(DraviTiaApp application, JSONObject jsonParam);

    boolean switchToGlobalScene(DraviTiaApp application, JSONObject jsonParam);

    //清除设备状态
    void resetStatus(DraviTiaApp application);

    List<Device> ReadOnlineDevices(DraviTiaApp application);

    /**
     * Fills the Device passed in from the JSON object rather than returning a new one; the caller
     * supplies deviceType.
     */
    void assembleDevice(JSONObject jsonDevice, Device device, int deviceType);

    /**
     * This method and the next two take no app object; they turn JSON arrays or objects into
     * models.
     */
    List<Device> deviceList(JSONArray jsonDevices);

    Device device(JSONObject jsonObject);

    List<UserSceneAction> actionList(JSONArray jsonActions);

}
