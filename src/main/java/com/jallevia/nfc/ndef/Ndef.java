/*
 * Factory that returns a new NdefMessageDecoder on each call.
 */
package com.jallevia.nfc.ndef;

public class Ndef {

	public static NdefMessageDecoder getNdefMessageDecoder() {
		return new NdefMessageDecoder();
	}
}
