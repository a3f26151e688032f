/*
 * Exception for connection failures that keeps its own message field, returned by getMessage. The
 * message comes from the given text, from a cause, or from a response APDU rendered as hex.
 */
package com.jallevia.nfc.core.connection.exception;

import com.jallevia.utils.Hex;

public class ConnectionException extends Exception {

	private String message;
	
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message to set
	 */
	public ConnectionException(String message) {
		this.message = message;
	}
	
	/**
	 * @return the message
	 */
	@Override
	public String getMessage() {
		return message;
	}

	public ConnectionException(byte[] responseApdu) {
		this.message = Hex.toHexString(responseApdu);
	}

	public ConnectionException(Throwable throwable) {
		super(throwable);
		// For the cause-only superclass constructor, super.getMessage() yields the cause's
		// toString(), or null when the cause is null.
		this.message = super.getMessage();
	}

	public ConnectionException(String string, Throwable throwable) {
		super(string, throwable);
		this.message = string;
	}

}
