/*
 * Exception type for T4T connection failures, built from raw response APDU bytes, a message, a
 * cause, or a message with a cause, each passed unchanged to ConnectionException.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T4TConnectionException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public T4TConnectionException(byte[] responseApdu) {
		super(responseApdu);
	}

	public T4TConnectionException(String description) {
		super(description);
	}

	public T4TConnectionException(Throwable e) {
		super(e);
	}

	public T4TConnectionException(String description, Throwable e) {
		super(description, e);
	}
}
