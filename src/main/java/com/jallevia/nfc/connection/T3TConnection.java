/*
 * Declares Type 3 tag operations: Polling, plus Check and Update, which take a service code and
 * block number, with Update also passing data.
 */
package com.jallevia.nfc.connection;

import com.jallevia.nfc.connection.exception.T3TConnectionException;

public interface T3TConnection extends ITagConnection {

	byte[] Polling() throws T3TConnectionException;
	
	byte[] Check(byte[] serviceCode, int blockNumber) throws T3TConnectionException;
	
	void Update(byte[] serviceCode, int blockNumber, byte[] data) throws T3TConnectionException;
}
