/*
 * Byte helpers that read each byte as an unsigned value from 0 to 255.
 */
package com.dortador.client.util;

public class ByteUtils {
	
	/**
	 * Copies [start, end): start 1, end 3 on {10,20,30,40} gives {20,30}; an empty or overrunning
	 * span returns null.
	 */
	public static byte[] sliceBytes(byte[] bytes, int start, int end) {
		
		byte[] bRet = null;
		
		int len = bytes.length;
		if(start >= len || end > len || start >= end)
		{
			return bRet;
		}
		
		bRet = new byte[end - start];
		
		for(int i = start; i < end; i++)
		{
			bRet[i - start] = bytes[i];
		}
		
		return bRet;
	}
	

	public static String byteArray2String(byte[] bytes) {
		int len = bytes.length;
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < len; i++) {
			// Masking with 0xFF maps byte -1 to char 255 instead of a negative code.
			builder.append((char)(bytes[i] & 0x00FF));
		}
		
		return builder.toString();
	}
	
	public static String byteArray2String(byte[] bytes, int start, int end) {
		
		int len = bytes.length;
		if(start >= len || end > len || start >= end)
		{
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		for(int i = start; i < end; i++) {
			builder.append((char)(bytes[i] & 0x00FF));
		}
		
		return builder.toString();
	}
}
