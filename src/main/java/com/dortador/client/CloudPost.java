/*
 * Request marked POST whose body, set through setEntity, is written by DefaultCloudClient.
 */
package com.dortador.client;

public class CloudPost extends CloudURLRequest {

	public CloudPost(String url) {
		super(url);
		this.mRequestMethod = CloudURLRequest.REQUEST_METHOD_POST;
	}

	public void setEntity(String entity) {	
		this.mPostData = entity;
	}
	
}
