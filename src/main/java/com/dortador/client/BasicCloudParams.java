/*
 * Plain holder for the two timeout values a DefaultCloudClient reads when opening each connection;
 * both start at 0 until set.
 */
package com.dortador.client;

public class BasicCloudParams implements CloudParams {

	private int mConnTimeout = 0;
	private int mSoTimeout = 0;
	
	@Override
	public void setConnectionTimeout(int timeout) {
		this.mConnTimeout = timeout;
	}

	@Override
	public int getConnectionTimeout() {
		return this.mConnTimeout;
	}

	@Override
	public void setSoTimeout(int timeout) {
		this.mSoTimeout = timeout;
	}

	@Override
	public int getSoTimeout() {
		return this.mSoTimeout;
	}

}
