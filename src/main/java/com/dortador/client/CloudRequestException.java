/*
 * Thrown by DefaultCloudClient.execute when a request URL fails its format checks.
 */
package com.dortador.client;

public class CloudRequestException extends Exception {
	
	public CloudRequestException(String msg)
	{
		super(msg);
	}

}
