/*
 * Checks that StringUtil.md5 returns the digest as lower-case hexadecimal text.
 */
package com.dravitia.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void md5GivesTheLowerCaseHexDigest() {
		// The RFC 1321 test value for "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5("abc"));
	}
}
