/*
 * String helpers; string2RawByte keeps the low eight bits of each character, so 'é' (233) becomes
 * byte -23 and 0x4E2D becomes 0x2D.
 */
package com.dortador.client.util;

public class StringUtils {

	public static boolean isEmpty(String str)
	{
		return str == null || "".equals(str);
	}
	
	public static byte[] string2RawByte(String str)
	{
		byte[] bRet = null;
		
		if(str == null)
			return bRet;
		
		int len = str.length();
		bRet = new byte[len];
		
		for(int i = 0; i < len; i++)
		{
			bRet[i] = (byte) (str.codePointAt(i) & 0x00FF);
		}
		
		return bRet;
	}
}
