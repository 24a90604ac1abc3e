/*
 * Checks that fromString trims a cookie piece, splits it at the first '=' only, and returns null
 * for attribute pieces such as Path and HttpOnly.
 */
package com.dortador.client;

import static org.junit.Assert.*;

import org.junit.Test;

public class BasicCloudCookieTest {

	@Test
	public void cookiePieceBecomesACookieAndAttributePiecesDoNot() {
		BasicCloudCookie cookie = BasicCloudCookie.fromString(" sid=abc=1 ");
		assertEquals("sid", cookie.getName());
		assertEquals("abc=1", cookie.getValue());

		assertNull(BasicCloudCookie.fromString(" Path=/"));
		assertNull(BasicCloudCookie.fromString(" HttpOnly"));
	}
}
