/*
 * Exception type for Mifare connection failures, built from a message, a cause or both, each
 * handed unchanged to the ConnectionException constructor.
 */
package com.jallevia.nfc.connection.exception;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

public class MifareConnectionException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public MifareConnectionException(String description) {
		super(description);
	}

	public MifareConnectionException(Throwable e) {
		super(e);
	}

	public MifareConnectionException(String description, Throwable e) {
		super(description, e);
	}	
}
