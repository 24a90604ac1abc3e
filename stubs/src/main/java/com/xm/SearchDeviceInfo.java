package com.xm;

/** Stand-in for one camera found by the camera SDK's LAN search, filled by NetSdk.SearchDevice. */
public class SearchDeviceInfo {
	public String HostIP;
	public String sSn;
	public String HostName;
	public String UserName;
	public String PassWord;
	public int SSLPort;
	public int Socketstyle;
	public int MaxConn;
}
