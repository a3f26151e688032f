package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T1TConnectionException;

public interface T1TConnection extends ITagConnection {

	byte[] ReadAll() throws T1TConnectionException;

	void RID() throws T1TConnectionException;

	byte ReadByte(int WordAddr, int ByteAddr) throws T1TConnectionException;

	void WriteEraseByte(int WordAddr, int ByteAddr, byte buffers) throws T1TConnectionException;
}
