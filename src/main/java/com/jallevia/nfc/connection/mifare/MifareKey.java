package com.jallevia.nfc.connection.mifare;

import com.jallevia.utils.Hex;

/**
 * A MIFARE Classic key: its type (0x60 key A, 0x61 key B) and its 6 bytes.
 */
public class MifareKey {
	public static final int KEY_A = 0x60;
	public static final int KEY_B = 0x61;

	private final int keyType;
	private final byte[] key;

	public MifareKey(int keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	public int getKeyType() {
		return keyType;
	}

	public byte[] getKey() {
		return key;
	}

	@Override
	public String toString() {
		return (keyType == KEY_A ? "A:" : "B:") + Hex.toHexString(key);
	}
}
