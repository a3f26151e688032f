/*
 * Declares the card and reader operations a connection offers: detecting a card, reading its UID
 * and ATR, reading the reader version, an idle request, and starting, stopping or switching off RF
 * polling. Each operation reports failure as ConnectionException.
 */
package com.jallevia.nfc.core.connection;

import com.jallevia.nfc.core.connection.exception.ConnectionException;

import javax.smartcardio.ATR;

public interface IConnection {
	public byte[] FindCard() throws ConnectionException;
	public byte[] DEA_IDLE_REQ() throws ConnectionException;
	public byte[] GetUid() throws ConnectionException;
	public ATR GetATR() throws ConnectionException;
	public byte[] GetReaderVersion() throws ConnectionException;
	public void RFPollingStop() throws ConnectionException;
	public void RFPollingStart() throws ConnectionException;
	public void RFOff() throws ConnectionException;
	

}
