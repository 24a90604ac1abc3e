/*
 * Base for client requests, holding the path-and-query URL, optional post data, method name and
 * headers that DefaultCloudClient reads when sending.
 */
package com.dortador.client;

import java.util.HashMap;
import java.util.Map;

public abstract class CloudURLRequest {

	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	
	protected String mURL = null;
	protected String mPostData = null;
	protected String mRequestMethod = REQUEST_METHOD_GET;
	/**
	 * Adding the same key twice keeps only the last value; getRequestHeaders hands out this same
	 * map.
	 */
	protected Map<String, String> mRequestHeaders = new HashMap<String, String>();
	
	public CloudURLRequest(String url)
	{
		this.mURL = url;
	}
	
	public String getRequestMethod() {
		return this.mRequestMethod;
	}
	
	public String getRequestURL() {
		return this.mURL;
	}
	
	public String getPostData() {
		return this.mPostData;
	}
	
	public void addHeader(String key, String value) {
		mRequestHeaders.put(key, value);
	}
	
	public Map<String, String> getRequestHeaders() {
		return this.mRequestHeaders;
	}
	
}
