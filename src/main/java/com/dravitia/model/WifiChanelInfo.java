/*
 * Records which camera and channel fill one video window, with what is needed to reach it: a
 * serial number, or ip and port, and the login. No serialVersionUID is declared, so adding,
 * removing or renaming a field changes the computed one, and objects stored before the change no
 * longer read back.
 */
package com.dravitia.model;

import java.io.Serializable;

/**
 * The camera shown in one video window, saved Java-serialized by SharedPreferencesUtil.
 */
public class WifiChanelInfo implements Serializable {

    private int channel;
    private String serialNumber;
    /**
     * Reached only through getGetConnection and setGetConnection, the names the bean pattern gives
     * this field.
     */
    private int getConnection;
    private String ip;
    private int port;
    private String deviceName;
    private String username;
    private String password;
    private int channelNum;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getGetConnection() {
        return getConnection;
    }

    public void setGetConnection(int getConnection) {
        this.getConnection = getConnection;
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

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getChannelNum() {
        return channelNum;
    }

    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }

}
