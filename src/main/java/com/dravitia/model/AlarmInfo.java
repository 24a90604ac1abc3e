/*
 * A plain holder filled field by field through setters. It has no behaviour, checks or defaults
 * beyond Java's zero and null.
 */
package com.dravitia.model;

/**
 * One alarm record, read from the local alarm_data table or from the gateway's alarm records.
 */
public class AlarmInfo {

    /**
     * The record's own id, kept apart from deviceId, which is the id of the alarming device.
     */
    private int myid;
    private int deviceId;
    private String deviceName;
    private int deviceType;
    /**
     * Kept as text, since nothing in this class parses it.
     */
    private String alarmTime;
    private String alarmInfo;
    /**
     * The day as yyyyMMdd.
     */
    private int dateIn;
    /**
     * Stored as given; nothing here counts or adds to it.
     */
    private int alarmCount;
    private String hid;
    private String rName;
    /**
     * Shown only; 0 or less means no device matched.
     */
    private int deviceIcon;

    public int getMyid() {
        return myid;
    }

    public void setMyid(int myid) {
        this.myid = myid;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getAlarmInfo() {
        return alarmInfo;
    }

    public void setAlarmInfo(String alarmInfo) {
        this.alarmInfo = alarmInfo;
    }

    public void setDateIn(int dateIn) {
        this.dateIn = dateIn;
    }

    public void setAlarmCount(int alarmCount) {
        this.alarmCount = alarmCount;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public void setRName(String rName) {
        this.rName = rName;
    }

    public int getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceIcon(int deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

}
