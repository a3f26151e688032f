package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T4TConnectionException;

public interface T4TConnection extends ITagConnection {

	byte[] SelectApplication() throws T4TConnectionException;

	byte[] SelectApplicationByDesfire()	throws T4TConnectionException;

	void WriteFileByDesfire(byte[] buffers) throws T4TConnectionException;
	
	void CreateApplication() throws T4TConnectionException;
	
	void CreateCCFile() throws T4TConnectionException;
	
	void CreateNDEFFile(int fileSize) throws T4TConnectionException;

	/**
	 * Selects a FILE in a APPLICATION with the FILE ID.
	 * 
	 * @param fileId
	 *            for the file to be selected.
	 */
	byte[] SelectFile(byte[] fileId) throws T4TConnectionException;

	byte[] ReadBinary(int fileId, int offset, int size) throws T4TConnectionException;

	void UpdateBinary(int fileId, int length, int offset, byte[] buffers) throws T4TConnectionException;
	
	void WriteNdefFile(byte[] applicationId, byte[] fileId, byte[] buffers) throws T4TConnectionException;
}
