package com.dortador.client;

/**
 * Receives what QHGWCloudMessageReceiver gets from the cloud relay, on the receiver's thread.
 */
public abstract class GatewayCloudMessageListener {

	/**
	 * One pushed message, still URL-encoded as the relay sent it.
	 */
	protected abstract void onData(String data);

	/**
	 * The connection is open and the uuid and gateway key have been sent.
	 */
	protected abstract void onBind();
}
