package com.jallevia.utils;

import com.jallevia.nfc.utils.NfcUtils;

public class ByteUtils {

	/**
	 * Big-endian 4 bytes of the value.
	 */
	public static byte[] intTo4Bytes(int value) {
		return NfcUtils.intTo4Bytes(value);
	}
}
