/*
 * Declares Type 1 tag operations: reading everything, RID, and reading or write-erasing one byte
 * by block and offset, each failing with T1TConnectionException.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T1TConnectionException;

public interface T1TConnection extends ITagConnection {

	byte[] ReadAll() throws T1TConnectionException;

	void RID() throws T1TConnectionException;

	byte ReadByte(int blockAddr, int byteOffset) throws T1TConnectionException;

	void WriteEraseByte(int blockAddr, int byteOffset, byte data) throws T1TConnectionException;
}
