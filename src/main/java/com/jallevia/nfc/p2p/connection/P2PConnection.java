package com.jallevia.nfc.p2p.connection;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

public interface P2PConnection extends IConnection {
	
	/**
	 * Modes are ASCII letters stored as single bytes: 'A', 'P' and 'T'.
	 */
	public static final byte NFC_MODE_ACTIVE_INITIATOR = 'A';
	public static final byte NFC_MODE_PASSIVE_INITIATOR = 'P';
	public static final byte NFC_MODE_TARGET = 'T';

	public static final String SERVICENAME_SNEP = "snep";
	static final byte SNEP_VERSION = 0x10;
	static final byte SNEP_REQ_PUT = 0x02;
	static final byte SNEP_REQ_GET = 0x01;
	
	public static final String SERVICENAME_ANDROID_NPP = "com.android.npp"; 
	static final byte NPP_VERSION =0x01;			
	/**
	 * Entry count field of four bytes, 00 00 00 01, so one entry when read most significant byte
	 * first.
	 */
	static final byte[] NPP_NDEF_ENTRIES = initNppNdefEntries();
	static byte[] initNppNdefEntries() {
		byte[] entries = new byte[4];
		entries [3] = 0x01;
		return entries;
	}
	static final byte ACTION_CODE =  0x01;	
	/**
	 * Same value SendNdef documents as its "size over" result.
	 */
	static final int ERROR_SIZE_OVER = 1;
	
	/**
	 * Sends the NDEF data to the p2p device.
	 * @param data NDEF data to be sent to device
	 * @return 0 - Success, 1 - Error size over, -1 - Error other reason
	 * @throws ConnectionException
	 */
	int SendNdef(byte[] data) throws ConnectionException;
	/**
	 * Receives NDEF data from the p2p device.
	 * @return the received NDEF bytes, or null on failure
	 * @throws ConnectionException
	 */
	byte[] ReceiveNdef() throws ConnectionException;
	
	/**
	 * Sends the NDEF data to the p2p device; the service name is currently ignored.
	 * @param serviceName name of the service
	 * @param data NDEF data to be sent to device
	 * @return 0 - Success, 1 - Error size over, -1 - Error other reason
	 * @throws ConnectionException
	 */
	int SendNdef(String serviceName, byte[] data) throws ConnectionException;
	
	/**
	 * Receives NDEF data from the p2p device; the service name is currently ignored.
	 * @param serviceName name of the service
	 * @return the received NDEF bytes, or null on failure
	 * @throws ConnectionException
	 */
	byte[] ReceiveNdef(String serviceName) throws ConnectionException;
	
	/**
	 * Checks whether a card is present.
	 * @return the boolean
	 * @throws NFCReaderException 
	 */
	public boolean isPresentCard() throws NFCReaderException;
	
	/**
	 * Returns the raw reader response: byte 0 is the status, and the low 7 bits of byte 1 are the
	 * PDU type.
	 */
	public byte[] LLC_Send_Symmetry() throws ConnectionException;
	
	/**
	 * Same response layout as LLC_Send_Symmetry; a PDU type of CC means the link is connected.
	 */
	byte[] LLC_Connect_Request() throws ConnectionException;
	
	@Override
	public void RFPollingStop() throws ConnectionException;
	
	@Override
	public void RFPollingStart() throws ConnectionException;
	
}
