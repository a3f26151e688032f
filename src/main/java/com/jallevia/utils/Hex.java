/*
 * Converts between bytes and uppercase hex text; the other formatters build a byte array and call
 * toHexString.
 */
package com.jallevia.utils;

public class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper case hex of the bytes, no separators; "" for null (callers log it).
	 */
	public static String toHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking after the shift undoes sign extension, so (byte) 0xA5 gives 'A' then '5'.
			sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	public static String bytesToHexString(byte[] data) {
		return toHexString(data);
	}

	public static String byteToHexString(byte b) {
		return toHexString(new byte[] { b });
	}

	public static String shortToHexString(short s) {
		// High byte first: 0x1234 gives "1234".
		return toHexString(new byte[] { (byte) (s >> 8), (byte) s });
	}

	public static byte[] hexStringToBytes(String hex) {
		// Length is halved, so an odd final character is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
