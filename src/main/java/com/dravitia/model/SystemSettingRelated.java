/*
 * Holds the app's configuration as read through SystemSettingDaoImpl: system and user scenes,
 * desktops, timers, regions, all devices and the user's own devices, plus the time of the last
 * change seen. judgeReadSystemSetting rereads only when the DAO reports a newer change time, and
 * broadcasts RESTART instead when the app has no user; readSystemSetting rereads unconditionally.
 * Both go through readSystemSettings, which fills each list from the matching key of the
 * response's data object. The isRunning flag makes a read call return at once while another is in
 * progress, and the add and delete helpers edit the user-device list in place.
 */
package com.dravitia.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dravitia.DraviTiaApp;
import com.dravitia.dao.ISystemSettingDao;
import com.dravitia.dao.impl.SystemSettingDaoImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SystemSettingRelated {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static SystemSettingRelated systemSettingRelated = null;

    /**
     * Each list starts empty, not null; it becomes null only through destory or a setter given
     * null.
     */
    private List<SystemScene> systemSceneList = new ArrayList<>();// 系统场景
    private List<UserScene> userSceneList = new ArrayList<>();// 用户场景
    private List<Device> deviceList = new ArrayList<>(); //所有设备
    private List<Device> userDeviceList = new ArrayList<>();  //我的设备
    private List<Desktop> desktopList = new ArrayList<>();// 首页信息
    private List<Timer> timerList = new ArrayList<>();// 定时器
    private List<Region> regionList = new ArrayList<>();// 区域
    /**
     * Zero before any read, so the first judgeReadSystemSetting rereads whenever the DAO reports a
     * positive change time.
     */
    private long lastUpdateTime = 0;// 上一次更新时间
    /**
     * Set before the synchronized block is entered, so an overlapping read call skips the read
     * rather than waiting for the lock.
     */
    private boolean isRunning = false;// 正在读

    private SystemSettingRelated() {
        super();
    }

    public synchronized static SystemSettingRelated getInstance() {
        if (systemSettingRelated == null)
            systemSettingRelated = new SystemSettingRelated();
        return systemSettingRelated;
    }


    /**
     * 自动读取系统配置信息
     */
    public void judgeReadSystemSetting(final DraviTiaApp myapp) {
        if (!isRunning) {
            isRunning = true;
            synchronized (this) {
                ISystemSettingDao systemSettingDao = new SystemSettingDaoImpl();
                // With no user the read is skipped; a RESTART local broadcast goes out and
                // isRunning is cleared.
                if (myapp.getmUser() == null) {
                    Log.d("====", "会话过期");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(myapp.getApplicationContext());
                    Intent intent = new Intent();
                    intent.setAction("com.smartphone.action.RESTART");
                    localBroadcastManager.sendBroadcast(intent);
                    isRunning = false;
                } else {
                    long lastChangeTime = systemSettingDao.lastUpdateTime(myapp);//最新的修改时间
                    // The read runs only for a strictly newer time: a stored 5000 against a
                    // reported 5000 skips it. Afterwards the stored time becomes lastChangeTime
                    // whether the read succeeded or not, replacing any updateTime the read stored.
                    if (lastChangeTime > lastUpdateTime) {
                        Log.d("SystemSettingRelated", "开始重读系统配置");
                        boolean suc = readSystemSettings(myapp);
                        Log.d("SystemSettingRelated", "重读系统结束," + (suc ? "成功" : "失败"));
                        myapp.getSystemSettingRelated()
                                .setLastUpdateTime(lastChangeTime);
                    }
                    isRunning = false;
                }
            }
        }
    }

    /**
     * 读取系统配置信息
     */
    public void readSystemSetting(final DraviTiaApp myapp) {
        if (!isRunning) {
            isRunning = true;
            synchronized (this) {
                ISystemSettingDao systemSettingDao = new SystemSettingDaoImpl();
                // The change time is fetched before the read, and afterwards it overwrites any
                // updateTime the read stored.
                long lastChangeTime = systemSettingDao.lastUpdateTime(myapp);

                Log.d("SystemSettingRelated", "开始读系统配置");
                boolean suc = readSystemSettings(myapp);
                Log.d("SystemSettingRelated", "读系统配置结束," + (suc ? "成功" : "失败"));
                myapp.getSystemSettingRelated().setLastUpdateTime(
                        lastChangeTime);

                isRunning = false;
            }
        }
    }

    /**
     * Returns true only when the response has a data object; a null response also clears
     * isRunning. Each section is applied only if its key is present and not JSON null, so an
     * absent key leaves that list as it was. The setters are called on
     * myapp.getSystemSettingRelated(), while the user-device list is written on this instance.
     */
    public boolean readSystemSettings(DraviTiaApp myapp) {
        boolean flag = false;
        ISystemSettingDao systemSettingDao = new SystemSettingDaoImpl();
        JSONObject json = systemSettingDao.ReadSystemSettings(myapp);
        if (json == null) {
            isRunning = false;
        } else {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                //系统配置的修改时间
                if (data.has("updateTime") && !data.isNull("updateTime")) {
                    // A non-numeric updateTime is ignored and the stored time is left unchanged.
                    try {
                        long updateTime = data.getLong("updateTime");
                        myapp.getSystemSettingRelated().setLastUpdateTime(updateTime);
                    } catch (Exception e) {
                    }
                }
                //系统场景
                if (data.has("systemScenes") && !data.isNull("systemScenes")) {
                    List<SystemScene> sceneList = systemSettingDao
                            .readSystemScenes(data
                                    .optJSONArray("systemScenes"));
                    myapp.getSystemSettingRelated().setSystemSceneList(
                            sceneList);
                }
                //用户场景
                if (data.has("userScenes") && !data.isNull("userScenes")) {
                    List<UserScene> userSceneList = systemSettingDao
                            .readUserScenes(data.optJSONArray("userScenes"));
                    myapp.getSystemSettingRelated().setUserSceneList(
                            userSceneList);
                }
                //桌面信息
                if (data.has("desktops") && !data.isNull("desktops")) {
                    List<Desktop> desktopList = systemSettingDao
                            .reaDesktops(data.optJSONArray("desktops"));
                    myapp.getSystemSettingRelated().setDesktopList(
                            desktopList);
                }
                //取得定时器设定
                if (data.has("timers") && !data.isNull("timers")) {
                    List<Timer> timerList = systemSettingDao
                            .readTimers(data.optJSONArray("timers"));
                    myapp.getSystemSettingRelated()
                            .setTimerList(timerList);
                }
                //取得所有设备信息
                if (data.has("devices") && !data.isNull("devices")) {
                    // Devices are applied before userDevices, so the match below uses the device
                    // list from this same response when the response has one.
                    List<Device> deviceList = systemSettingDao
                            .readDevices(data
                                    .optJSONArray("devices"));
                    myapp.getSystemSettingRelated()
                            .setDeviceList(deviceList);
                }
                //取得我的设备
                if (data.has("userDevices") && !data.isNull("userDevices")) {
                    List<Integer> userDeviceIds = systemSettingDao
                            .readUserDevices(data.optJSONArray("userDevices"));
                    List<Device> devices = myapp.getSystemSettingRelated().getDeviceList();
                    if (userDeviceIds != null && devices != null) {
                        List<Device> userDevices = new ArrayList<>();
                        // The result follows the order of userDeviceIds, keeps every device
                        // sharing an id, and drops ids with no device: ids [5, 2] over devices [2,
                        // 5, 9] give device 5, then device 2.
                        for (int i = 0; i < userDeviceIds.size(); i++) {
                            for (int j = 0; j < devices.size(); j++) {
                                if (userDeviceIds.get(i) == devices.get(j).getId()) {
                                    userDevices.add(devices.get(j));
                                }
                            }
                        }
                        // Cleared and refilled in place so holders of getUserDevices() see the new
                        // contents; made again if destory() dropped it.
                        if (this.userDeviceList == null)
                            this.userDeviceList = new ArrayList<>();
                        this.userDeviceList.clear();
                        this.userDeviceList.addAll(userDevices);
                    }
                }
                //获取区域
                if (data.has("regions") && !data.isNull("regions")) {
                    List<Region> regionList = systemSettingDao
                            .readRegions(data
                                    .optJSONArray("regions"));
                    myapp.getSystemSettingRelated()
                            .setRegionList(regionList);
                }
                // True once data exists, even if every key was absent.
                flag = true;
            }
        }

        return flag;
    }


    public List<SystemScene> getSystemSceneList() {
        return systemSceneList;
    }

    public void setSystemSceneList(List<SystemScene> systemSceneList) {
        this.systemSceneList = systemSceneList;
    }

    public List<UserScene> getUserSceneList() {
        return userSceneList;
    }

    public void setUserSceneList(List<UserScene> userSceneList) {
        this.userSceneList = userSceneList;
    }

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public List<Desktop> getDesktopList() {
        return desktopList;
    }

    public void setDesktopList(List<Desktop> desktopList) {
        this.desktopList = desktopList;
    }

    public List<Timer> getTimerList() {
        return timerList;
    }

    public void setTimerList(List<Timer> timerList) {
        this.timerList = timerList;
    }

    public List<Region> getRegionList() {
        return regionList;
    }

    public void setRegionList(List<Region> regionList) {
        this.regionList = regionList;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public List<Device> getUserDevices() {
        return userDeviceList;
    }

    /**
     * Replaces the list object itself, so holders of the previous list no longer see later
     * changes.
     */
    public void setUserDevices(List<Device> l) {
        userDeviceList = l;
    }

    /**
     * Adds the cached Device from deviceList whose id equals de's id, not de itself; an unknown id
     * adds nothing.
     */
    public void addUserDevice(Device de) {
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (de.getId() == deviceList.get(i).getId())
                    userDeviceList.add(deviceList.get(i));
            }
        }
    }

    /**
     * Same as the Device overload, but looks the device up by raw id.
     */
    public void addUserDevice(int id) {
        if (deviceList != null) {
            for (int i = 0; i < deviceList.size(); i++) {
                if (id == deviceList.get(i).getId())
                    userDeviceList.add(deviceList.get(i));
            }
        }
    }

    /**
     * Removes only the first entry with this id, then stops.
     */
    public void deleteUserDevice(int id) {
        if (userDeviceList != null) {
            for (int i = 0; i < userDeviceList.size(); i++) {
                if (id == userDeviceList.get(i).getId()) {
                    userDeviceList.remove(i);
                    break;
                }

            }
        }
    }

    /**
     * After this every list is null, and getters return null until setters or a read assign new
     * lists.
     */
    public void destory() {
        // lastUpdateTime and isRunning are not reset, so a later judgeReadSystemSetting still
        // skips the read unless the DAO reports a newer change time.
        this.systemSceneList = null;
        this.userSceneList = null;
        this.deviceList = null;
        this.userDeviceList = null;
        this.desktopList = null;
        this.timerList = null;
        this.regionList = null;


    }





}
