/*
 * Declares Type 2 tag block access: READ and WRITE by block number, both failing with
 * T2TConnectionException.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T2TConnectionException;

public interface T2TConnection extends ITagConnection {
	
	byte[] READ(int blocknum) throws T2TConnectionException;
	
	void WRITE(byte[] block, int blocknum) throws T2TConnectionException;
}
