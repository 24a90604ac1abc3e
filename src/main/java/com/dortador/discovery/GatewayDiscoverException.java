/*
 * Checked exception carrying only a message, declared by the discovery manager's start method.
 */
package com.dortador.discovery;

public class GatewayDiscoverException extends Exception {
	private static final long serialVersionUID = -7361557571736174624L;

	public GatewayDiscoverException(String string) {
		super(string);
	}
	

}
