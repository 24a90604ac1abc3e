/*
 * Read-only holder for one discovered gateway's model, version, key and IP, filled from the fields
 * of a parsed reply.
 */
package com.dortador.discovery;

public class GatewayContext {

	/**
	 * The only constructor always overwrites this default, so a reply without an m field gives a
	 * null model.
	 */
	private String mModel = "GWQ-100";
	private String mVersion = null;
	private String mGatewayKey = null;
	private String mGatewayIP = null;
	
	public GatewayContext(String model, String version, String gwkey, String ip){
		mModel = model;
		mVersion = version;
		mGatewayKey = gwkey;
		mGatewayIP = ip;
	}
	
	public String getModel()
	{
		return mModel;
	}
	
	public String getVersion()
	{
		return mVersion;
	}

	public String getGatewayKey() 
	{
		return mGatewayKey;
	}

	public String getGatewayIP() 
	{
		return mGatewayIP;
	}
}
