/*
 * Checked exception without a message, declared by the MIFARE read and write methods.
 */
package com.jallevia.nfc.connection.mifare;

public class MifareAuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;
}
