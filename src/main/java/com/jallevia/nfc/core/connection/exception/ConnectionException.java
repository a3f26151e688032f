package com.jallevia.nfc.core.connection.exception;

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
		
	}

	public ConnectionException(Throwable throwable) {
		super(throwable);
	}

	public ConnectionException(String string, Throwable throwable) {
		super(string, throwable);
	}

}
