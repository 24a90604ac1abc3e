/*
 * Thrown by DefaultCloudClient.execute when a request ends with status 404.
 */
package com.dortador.client;

public class CloudSocketTimeout extends Exception {

	private static final long serialVersionUID = 7733799063579414493L;

	public CloudSocketTimeout(String error) {
		super(error);
	}

}
