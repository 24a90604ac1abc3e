package com.xm;

/**
 * Stand-in for the camera SDK's login parameters (the real SDK is not available here; see NetSdk).
 * ChanNum is filled by NetSdk.onLoginDevNat.
 */
public class DevInfo {
	public String Ip;
	public int TCPPort;
	public byte[] UserName;
	public String PassWord;
	public int Socketstyle;
	public int ChanNum;
}
