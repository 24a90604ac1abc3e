package com.xm;

/** Stand-in for the camera SDK's channel to play (the real SDK is not available here; see NetSdk). */
public class ChnInfo {
	public int ChannelNo;
	public int nStream;
}
