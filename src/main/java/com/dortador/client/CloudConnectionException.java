/*
 * Thrown by DefaultCloudClient.execute when a request ends with status 502.
 */
package com.dortador.client;

public class CloudConnectionException extends Exception {

	private static final long serialVersionUID = -6983897479733312596L;

	public CloudConnectionException(String error) {
		super(error);
	}

}
