/*
 * Checked exception MAD1 throws when the NDEF needs more sectors than the card has.
 */
package com.jallevia.nfc.connection.mifare;

public class MAD1Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public MAD1Exception(String description) {
		super(description);
	}
}
