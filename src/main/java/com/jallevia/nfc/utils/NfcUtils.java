package com.jallevia.nfc.utils;

import java.io.ByteArrayInputStream;

public class NfcUtils {

	/**
	 * Reads the next length bytes of the stream (zeros past its end).
	 */
	public static byte[] getBytesFromStream(int length, ByteArrayInputStream bais) {
		byte[] data = new byte[length];
		bais.read(data, 0, length);
		return data;
	}

	/**
	 * Big-endian int of the 4 bytes from offset.
	 */
	public static int bytesToInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static byte[] intTo4Bytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
