/*
 * Callback base for gateway discovery: onMatch gets each accepted gateway and onEnd fires once
 * when a search finishes or fails to start; a null or empty key accepts every gateway.
 */
package com.dortador.discovery;

public abstract class GatewayDiscoverListener  
{

	private String mGatewayKey = null;
	
	public GatewayDiscoverListener()
	{
		
	}
	
	public GatewayDiscoverListener(String gwKey)
	{
		this.mGatewayKey = gwKey;
	}
	
	public String getGatewayKey() 
	{
		return mGatewayKey;
	}
	
	protected abstract void onMatch(GatewayContext gatewayContext);
	protected abstract void onEnd();
}
