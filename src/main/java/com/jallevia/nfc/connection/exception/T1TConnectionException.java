/*
 * Exception type for T1T connection failures, built from a message, a cause or both, each handed
 * unchanged to the ConnectionException constructor.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T1TConnectionException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public T1TConnectionException(String description) {
		super(description);
	}

	public T1TConnectionException(Throwable e) {
		super(e);
	}

	public T1TConnectionException(String description, Throwable e) {
		super(description, e);
	}
}
