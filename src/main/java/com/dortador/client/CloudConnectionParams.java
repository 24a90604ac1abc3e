/*
 * Static helpers that forward a timeout to the given CloudParams; a null cloudParams throws
 * NullPointerException.
 */
package com.dortador.client;

public class CloudConnectionParams {

	public static void setConnectionTimeout(CloudParams cloudParams, int timeout) {
		cloudParams.setConnectionTimeout(timeout);
	}
	
	public static void setSoTimeout(CloudParams cloudParams, int timeout) {
		cloudParams.setSoTimeout(timeout);
	}
}
