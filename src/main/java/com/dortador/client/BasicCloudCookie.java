/*
 * Turns one piece of a Set-Cookie header into a cookie. fromString splits at the first "=" and
 * trims both sides. It returns null for a piece that has no pair or that names a known attribute.
 */
package com.dortador.client;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A cookie of the cloud relay, read from one ";"-separated piece of a Set-Cookie header.
 */
public class BasicCloudCookie extends BasicClientCookie {

	private static final long serialVersionUID = 1L;

	/**
	 * Compared without case, so a piece such as "Max-Age=0" also yields null.
	 */
	private static final String[] ATTRIBUTES = { "path", "domain", "expires", "max-age",
			"version", "comment", "samesite" };

	public BasicCloudCookie(String name, String value) {
		super(name, value);
	}

	/**
	 * Returns null for a piece with no name before "=" and for an attribute of the cookie before
	 * it (such as " Path=/" or " HttpOnly"), so that only name=value pairs are sent back.
	 */
	public static BasicCloudCookie fromString(String piece) {
		// Only the first "=" splits, so "a=b=c" gives the name "a" and the value "b=c".
		int eq = piece.indexOf('=');
		if (eq < 0) {
			return null;
		}
		String name = piece.substring(0, eq).trim();
		if (name.length() == 0) {
			return null;
		}
		for (String attribute : ATTRIBUTES) {
			if (attribute.equalsIgnoreCase(name)) {
				return null;
			}
		}
		return new BasicCloudCookie(name, piece.substring(eq + 1).trim());
	}
}
