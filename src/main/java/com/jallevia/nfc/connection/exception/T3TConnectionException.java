/*
 * Exception type for T3T connection failures, built from a message, a cause or both, each handed
 * unchanged to the ConnectionException constructor.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T3TConnectionException extends ConnectionException {
	
	private static final long serialVersionUID = 1L;

	public T3TConnectionException(String description) {
		super(description);
	}

	public T3TConnectionException(Throwable e) {
		super(e);
	}
	
	public T3TConnectionException(String description, Throwable e) {
		super(description, e);
	}
}
