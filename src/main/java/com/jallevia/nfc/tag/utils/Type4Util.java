package com.jallevia.nfc.tag.utils;

import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;

import java.util.Arrays;

public class Type4Util {

	/**
	 * Fills the CC from the CC file: CCLEN, version, MLe, MLc, then the NDEF file
	 * control TLV (04 06): file id, max size, read and write access.
	 */
	public static void analysisCC(CapabilityContainerType4 cc, byte[] ccFile) {
		if (ccFile == null || ccFile.length < 15) {
			return;
		}
		cc.setCcLen(Arrays.copyOfRange(ccFile, 0, 2));
		cc.setVersion(ccFile[2]);
		cc.setnMaxRead(Arrays.copyOfRange(ccFile, 3, 5));
		cc.setnMaxWrite(Arrays.copyOfRange(ccFile, 5, 7));
		cc.setNdefFID(Arrays.copyOfRange(ccFile, 9, 11));
		cc.setNdefMaxSize(Arrays.copyOfRange(ccFile, 11, 13));
		cc.setReadAccessRight(ccFile[13]);
		cc.setWriteAccessRight(ccFile[14]);
	}
}
