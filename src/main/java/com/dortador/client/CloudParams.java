/*
 * Getter and setter pairs for the connect timeout and the socket read timeout, both as int
 * milliseconds.
 */
package com.dortador.client;

/**
 * Timeouts of the cloud client, in milliseconds.
 */
public interface CloudParams {

	public void setConnectionTimeout(int timeout);

	public int getConnectionTimeout();

	public void setSoTimeout(int timeout);

	public int getSoTimeout();
}
