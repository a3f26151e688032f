/*
 * Declares Type 4 tag operations: selecting an application, with a separate Desfire variant,
 * creating the application, CC file and a sized NDEF file, selecting a file by ID, reading and
 * updating binary data addressed by p1 and p2, and writing NDEF data; every method reports failure
 * as T4TConnectionException.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T4TConnectionException;

public interface T4TConnection extends ITagConnection {

	byte[] SelectApplication() throws T4TConnectionException;

	byte[] SelectApplicationByDesfire()	throws T4TConnectionException;

	void WriteFileByDesfire(byte[] ndef) throws T4TConnectionException;
	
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

	byte[] ReadBinary(int p1, int p2, int le) throws T4TConnectionException;

	void UpdateBinary(int p1, int p2, int lc, byte[] data) throws T4TConnectionException;
	
	void WriteNdefFile(byte[] ndef, byte[] fid, byte[] maxWrite) throws T4TConnectionException;
}
