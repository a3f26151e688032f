package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T2TConnectionException;

public interface T2TConnection extends ITagConnection {
	
	byte[] READ(int nBlock) throws T2TConnectionException;
	
	void WRITE(byte[] buffers, int nBlock) throws T2TConnectionException;
}
