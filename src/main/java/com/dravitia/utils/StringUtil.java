/*
 * Wraps the library's empty check and computes MD5 hex strings.
 */
package com.dravitia.utils;

import com.dortador.client.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /**
     * True for null and "" only: the text is not trimmed, and "null" is not empty.
     */
    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    /**
     * The MD5 digest of the UTF-8 bytes of str as 32 lower-case hex digits; passwords are sent this way.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255, so byte -1 prints as ff and not as a
                // negative number; %02x pads 10 to 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this branch is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
