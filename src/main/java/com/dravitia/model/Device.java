/*
 * Mutable, serializable record of one device as cached by the app: identity, type and region, arm
 * and alarm state, per-load names and states, trigger and release scene settings, signal, icons
 * and a time flag. It has only getters and setters. KeepConnectServiceHelper2 matches entries by
 * id, reads type, armed and status to decide whether to record an alarm, and puts the instance
 * into a broadcast Bundle with putSerializable.
 */
package com.dravitia.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class's shape, and it changes
 * whenever fields are added or removed.
 */
public class Device implements Serializable {

    private int id;
    private int type;
    private String typeName;
    private String name;
    private int region;
    private String regionName;
    /**
     * Starts at -1 instead of the default 0, so a Device never given a scene type reports -1.
     */
    private int sceneType = -1;
    private int triggerScene;
    /**
     * loadName and loadStatus are separate arrays and nothing here keeps their lengths equal, so
     * code pairing them by index must ensure that itself.
     */
    private String loadName[];
    private int loadStatus[];
    private int armed;//布防状态
    /**
     * KeepConnectServiceHelper2 records an alarm only when both armed and status are 1.
     */
    private int status;

    private int triggerEnabled = -1;//-1表示不能用；1表示可用
    private int releaseEnabled = -1;//-1表示不能用；1表示可用
    /**
     * The action lists are stored and returned by reference, so a caller editing a returned list
     * edits this Device's list.
     */
    private List<UserSceneAction> triggerActions;
    private int releaseActionType;//1:立刻解除动作;2:延时解除动作
    private int releaseScene;
    private List<UserSceneAction> releaseActions;
    private int signal;

    /**
     * Both icon values start at 1, not 0.
     */
    private int openIcon = 1;
    private int closeIcon = 1;

    private long timeFlag = 0;


    private String[] statusName;

    public int getOpenIcon() {
        return openIcon;
    }

    public void setOpenIcon(int openIcon) {
        this.openIcon = openIcon;
    }

    public int getCloseIcon() {
        return closeIcon;
    }

    public void setCloseIcon(int closeIcon) {
        this.closeIcon = closeIcon;
    }

    public int getTriggerEnabled() {
        return triggerEnabled;
    }

    public void setTriggerEnabled(int triggerEnabled) {
        this.triggerEnabled = triggerEnabled;
    }

    public int getReleaseEnabled() {
        return releaseEnabled;
    }

    public void setReleaseEnabled(int releaseEnabled) {
        this.releaseEnabled = releaseEnabled;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String[] getStatusName() {
        return statusName;
    }

    public void setStatusName(String[] statusName) {
        this.statusName = statusName;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getTriggerScene() {
        return triggerScene;
    }

    public void setTriggerScene(int triggerScene) {
        this.triggerScene = triggerScene;
    }

    /**
     * Returns the stored array itself, as getStatusName and getLoadStatus also do, so writing into
     * it changes this Device.
     */
    public String[] getLoadName() {
        return loadName;
    }

    public void setLoadName(String[] loadName) {
        this.loadName = loadName;
    }

    public int[] getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int[] loadStatus) {
        this.loadStatus = loadStatus;
    }

    public int getArmed() {
        return armed;
    }

    public void setArmed(int armed) {
        this.armed = armed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    public List<UserSceneAction> getTriggerActions() {
        return triggerActions;
    }

    public void setTriggerActions(List<UserSceneAction> triggerActions) {
        this.triggerActions = triggerActions;
    }

    public int getReleaseActionType() {
        return releaseActionType;
    }

    public void setReleaseActionType(int releaseActionType) {
        this.releaseActionType = releaseActionType;
    }

    public int getReleaseScene() {
        return releaseScene;
    }

    public void setReleaseScene(int releaseScene) {
        this.releaseScene = releaseScene;
    }

    public List<UserSceneAction> getReleaseActions() {
        return releaseActions;
    }

    public void setReleaseActions(List<UserSceneAction> releaseActions) {
        this.releaseActions = releaseActions;
    }

    public long getTimeFlag() {
        return timeFlag;
    }

    public void setTimeFlag(long timeFlag) {
        this.timeFlag = timeFlag;
    }
}
