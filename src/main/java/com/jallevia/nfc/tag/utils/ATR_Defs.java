package com.jallevia.nfc.tag.utils;

import com.jallevia.nfc.tag.Tag;

/**
 * The tag family, told by the first historical byte of the ATR.
 */
public class ATR_Defs {

	public static boolean isSupportedType1Tag(byte type) {
		return type == Tag.NFC_FORUM_TYPE_1;
	}

	public static boolean isSupportedType2Tag(byte type) {
		return type == Tag.NFC_FORUM_TYPE_2;
	}

	public static boolean isSupportedType3Tag(byte type) {
		return type == Tag.NFC_FORUM_TYPE_3;
	}

	public static boolean isSupportedType4Tag(byte type) {
		return type == Tag.NFC_FORUM_TYPE_4;
	}
}
