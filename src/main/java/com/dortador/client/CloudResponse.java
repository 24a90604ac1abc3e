/*
 * Result of one DefaultCloudClient exchange: a status code and at most one line of body data.
 */
package com.dortador.client;

public class CloudResponse {

	private DefaultCloudClient mClient = null;
	private StatusLine mStatusLine = null;
	private String mResponseData = null;
	
	/**
	 * Starts at status 204 with null data until onResponsed replaces both.
	 */
	public CloudResponse(DefaultCloudClient client) 
	{
		this.mStatusLine = new StatusLine(204);
		this.mClient = client;
	}

	public void onResponsed(int respCode, String data) 
	{
		this.mStatusLine = new StatusLine(respCode);
		this.mResponseData = data;
	}

	public String getResponseData() 
	{
		return this.mResponseData;
	}

	public StatusLine getStatusLine() 
	{
		return this.mStatusLine;
	}

}
