/*
 * Extends the connection operations with card emulation: loading an NDEF message, starting and
 * stopping emulation, and controlling RF polling, with failures reported as ConnectionException.
 */
package com.jallevia.nfc.emulator;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;

public interface EmulatorConnection extends IConnection{
	
	public int SetNdef(byte[] ndefMessage) throws ConnectionException;
	public void StartEmulation() throws ConnectionException;
	public void StopEmulation() throws ConnectionException;
	public void RFPollingStop() throws ConnectionException;
	public void RFPollingStart() throws ConnectionException;
}
