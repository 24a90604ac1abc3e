/*
 * Request that keeps the GET method and carries no post data.
 */
package com.dortador.client;

public class CloudGet extends CloudURLRequest {

	public CloudGet(String url) {
		super(url);
		this.mRequestMethod = CloudURLRequest.REQUEST_METHOD_GET;
	}

}
