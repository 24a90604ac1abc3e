/*
 * Describes one camera row of the wifi_device table as a mutable bean, where connection decides
 * which address fields matter. No serialVersionUID is declared, so adding or removing a field
 * changes the computed one, and a copy serialized by an earlier build of the class no longer
 * deserializes.
 */
package com.dravitia.model;

import java.io.Serializable;

/**
 * A Wi-Fi camera as stored in the wifi_device table. Serializable so it can travel in an Intent.
 * connection 1 is a cloud connection by serialNo; any other value connects to ip and port.
 */
public class WifiDeviceInfo implements Serializable {

    private int deviceId;
    private String deviceName;
    /**
     * A new object starts at 0, so unless set to 1 it is treated as a direct ip and port
     * connection.
     */
    private int connection;
    private String serialNo;
    private String ip;
    private int port;
    private String userName;
    private String password;
    private int maxChannel;
    private int isCloud;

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

    public int getConnection() {
        return connection;
    }

    public void setConnection(int connection) {
        this.connection = connection;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxChannel() {
        return maxChannel;
    }

    public void setMaxChannel(int maxChannel) {
        this.maxChannel = maxChannel;
    }

    public void setIsCloud(int isCloud) {
        this.isCloud = isCloud;
    }

}
