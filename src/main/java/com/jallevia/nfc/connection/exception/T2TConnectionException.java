/*
 * Exception type for T2T connection failures, built from a message, a cause or both, each handed
 * unchanged to the ConnectionException constructor.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class T2TConnectionException extends ConnectionException {
	
	private static final long serialVersionUID = 1L;

	public T2TConnectionException(String description) {
		super(description);
	}

	public T2TConnectionException(Throwable e) {
		super(e);
	}
	
	public T2TConnectionException(String description, Throwable e) {
		super(description, e);
	}
}
