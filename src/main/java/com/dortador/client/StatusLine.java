/*
 * Immutable holder for one response status code, given at construction.
 */
package com.dortador.client;

public class StatusLine {

	private int mStatusCode = 0;
	
	public StatusLine(int code)
	{
		this.mStatusCode = code;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
	
}
