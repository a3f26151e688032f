/*
 * Moves NDEF bytes to and from a peer-to-peer device and switches the reader's RF polling, all
 * through the inherited reader's exchangeAPDU call. The public SendNdef and ReceiveNdef each send
 * one command with an 8-byte header beginning 0xFE 0xBC 0xFE 0xFE. The private LLC_* helpers each
 * build one short command, told apart by its second byte. The private sendNdef state machine
 * chains those helpers into activation, connect, chunked sending and disconnect. Every reply is
 * read with a status byte at index 0, and where a PDU type is needed it is the low 7 bits of index
 * 1.
 */
package com.jallevia.nfc.p2p.connection;

import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.p2p.llcp.ILLCPConstants;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class P2PConnectionImpl extends Connection implements P2PConnection {

	private static final Logger LOGGER = Logger
			.getLogger(P2PConnectionImpl.class);

	public P2PConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
		super(jalleviaReader);
	}

	private byte MI_LLC_CONNECT_ERR = (byte) 0xA1;

	/**
	 * Loops until the state returns to LINK_IDLE. From LINK_IDLE it activates, connects, sends the
	 * data as chunks of MIU_DEFAULT bytes, and requests a disconnect. It then passes through
	 * LINK_DISCONNECTED back to LINK_IDLE, which ends the loop. A non-zero status byte throws in
	 * every state except LINK_ACTIVE, where the connect request is retried.
	 */
	@SuppressWarnings("unused")
	private void sendNdef(byte[] data) throws ConnectionException {
		// errcnt counts failed connect requests. loopcnt counts full chunks already sent and sets
		// the next offset. loop holds the bytes still unsent.
		int errcnt = 0;
		int loopcnt = 0;
		int loop = 0;
		loop = data.length;
		// Passed unchanged as the first data byte of the MAC activation command.
		byte bNoARegUse = 0x50;
		byte pdutype = 0x00;

		int LLC_State = ILLCPConstants.LINK_IDLE;
		do {
			switch (LLC_State) {
			case ILLCPConstants.LINK_IDLE:
				byte[] res = LLC_MAC_Activation(bNoARegUse);
				byte status = res[0];
				if (status != 0x00)
					throw new ConnectionException("");
				Delay_ms(500);
				LLC_State = ILLCPConstants.LINK_ACTIVE;
				break;
			case ILLCPConstants.LINK_ACTIVE: {
				LLC_State = ILLCPConstants.LINK_CONNECT_REQ;
				res = LLC_Connect_Request();
				status = res[0];
				if (status != 0x00) {
					Delay_ms(300);
					LLC_State = ILLCPConstants.LINK_ACTIVE;
					// Post-increment lets failures one to three retry (errcnt 0, 1, 2) and makes
					// the fourth throw (3 > 2).
					if (errcnt++ > 2)
						throw new ConnectionException("");
					break;
				}

				pdutype = (byte) (res[1] & 0x7f);

				if (pdutype == ILLCPConstants.LLC_CC) {
					LLC_State = ILLCPConstants.LINK_CONNECTED;
					break;
				}

				// Without a CC reply, LINK_CONNECT_REQ keeps sending symmetry frames until one
				// carries CC. That state sets no retry limit; only a non-zero status ends it.
				LLC_State = ILLCPConstants.LINK_CONNECT_REQ;

				break;
			}
			case ILLCPConstants.LINK_CONNECT_REQ:
				res = LLC_Send_Symmetry();
				status = res[0];
				if (status != 0x00)
					throw new ConnectionException("");

				pdutype = (byte) (res[1] & 0x7f);

				if (pdutype == ILLCPConstants.LLC_CC) {
					LLC_State = ILLCPConstants.LINK_CONNECTED;
					break;
				}

				break;
			case ILLCPConstants.LINK_CONNECTED: {
				// Worked example for 300 bytes. Pass one sends 0..128 and leaves loop at 172. Pass
				// two sends 128..256 and leaves loop at 44. The tail branch then sends 256..300
				// using offset 128*2. Exactly 128 bytes skips this branch and goes straight to the
				// tail. Zero bytes goes straight to LINK_DISC_REQ.
				if (loop > MIU_DEFAULT) {
					loop -= MIU_DEFAULT;
					int offset = MIU_DEFAULT * loopcnt++;
					res = LLC_Send_Information((byte) 0x00,
							Arrays.copyOfRange(data, offset, offset + MIU_DEFAULT));
					status = res[0];
					if (status != 0x00)
						throw new ConnectionException("");

					pdutype = (byte) (res[1] & 0x7f);

					// A DM reply goes to LINK_DISCONNECTED and then LINK_IDLE, ending the loop
					// with the remaining chunks left unsent.
					if (pdutype == ILLCPConstants.LLC_DM) {
						LLC_State = ILLCPConstants.LINK_DISCONNECTED;
						break;
					}

					// Any reply other than RR hands off to LINK_SYMM. That state sends symmetry
					// frames until RR arrives and then resumes here with the next chunk.
					if (pdutype != ILLCPConstants.LLC_RR) {
						LLC_State = ILLCPConstants.LINK_SYMM;
					}
					break;
				}

				if (loop == 0) {
					LLC_State = ILLCPConstants.LINK_DISC_REQ;
					break;
				}
				res = LLC_Send_Information((byte) 0x00,
						Arrays.copyOfRange(data, (MIU_DEFAULT * loopcnt), (MIU_DEFAULT * loopcnt) + loop));
				status = res[0];
				if (status != 0x00)
					throw new ConnectionException("");

				// Cleared before the reply is checked. A detour through LINK_SYMM then returns to
				// the loop == 0 branch and disconnects instead of resending the tail.
				loop = 0;

				pdutype = (byte) (res[1] & 0x7f);

				if (pdutype == ILLCPConstants.LLC_DM) {
					LLC_State = ILLCPConstants.LINK_DISCONNECTED;
					break;
				}

				if (pdutype != ILLCPConstants.LLC_RR) {
					LLC_State = ILLCPConstants.LINK_SYMM;
					break;
				}

				LLC_State = ILLCPConstants.LINK_DISC_REQ;
				break;
			}

			case ILLCPConstants.LINK_DISC_REQ:
				res = LLC_Disconnect_Request((byte) 00);
				status = res[0];
				if (status != 0x00)
					throw new ConnectionException("");

				pdutype = (byte) (res[1] & 0x7f);

				LLC_State = ILLCPConstants.LINK_DISCONNECTED;
				break;

			case ILLCPConstants.LINK_DISCONNECTED:
				LLC_State = ILLCPConstants.LINK_IDLE;
				break;

			// Stays in this state, one symmetry exchange per pass, until a reply's PDU type is RR.
			case ILLCPConstants.LINK_SYMM:

				res = LLC_Send_Symmetry();
				status = res[0];
				if (status != 0x00)
					throw new ConnectionException("");

				pdutype = (byte) (res[1] & 0x7f);

				if (pdutype == ILLCPConstants.LLC_RR)
					LLC_State = ILLCPConstants.LINK_CONNECTED;
				break;
			default:
				break;
			}
		} while (LLC_State != ILLCPConstants.LINK_IDLE);

	}

	/**
	 * Chunk size for sendNdef. In SendNdef, 8 × this (1024) caps the whole command, header
	 * included.
	 */
	private static final int MIU_DEFAULT = 128;

	/**
	 * Converts an interrupted sleep into a ConnectionException so callers only handle that type.
	 */
	private void Delay_ms(long value) throws ConnectionException {
		try {
			Thread.sleep(value);
		} catch (InterruptedException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Sends the payload exactly as given, behind the 8-byte header. Returns ERROR_SIZE_OVER (1)
	 * when the command would be too long, -1 when the reply's first byte is non-zero, and 0
	 * otherwise. Reader failures and interrupts surface as ConnectionException.
	 */
	@Override
	public int SendNdef(byte[] wrappedData) throws ConnectionException {

		try {
			this.jalleviaReader.open();

			LOGGER.debug("Ndef: " + Hex.bytesToHexString(wrappedData));

			byte[] send = new byte[wrappedData.length + 8];

			int point = 0;

			// The length field is the payload length plus one. Only bytes 2 and 3 of the four
			// returned bytes go into the header. Example: a 20-byte payload yields the value 21.
			byte[] dataLength = NfcUtils.intTo4Bytes(wrappedData.length + 1);

			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xBC;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0x00;
			send[point++] = dataLength[2];
			send[point++] = dataLength[3];
			send[point++] = (byte) 0x0F;

			// Checked after open() but before the payload is copied or anything is exchanged. A
			// 1016-byte payload makes 1024 bytes and passes; 1017 makes 1025 and returns
			// ERROR_SIZE_OVER.
			if (send != null && send.length > MIU_DEFAULT * 8)
				return ERROR_SIZE_OVER;

			System.arraycopy(wrappedData, 0, send, point, wrappedData.length);

			LOGGER.debug("Send: " + Hex.bytesToHexString(send));

			byte[] res = this.jalleviaReader.exchangeAPDU(send);
			LOGGER.debug("Response: " + Hex.bytesToHexString(res));
			// Waits one second after the exchange before the status byte is read and the result is
			// returned.
			Thread.sleep(1000);

			byte status = res[0];

			if (status != 0x00)
				return -1;

			return 0;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		} catch (InterruptedException e) {
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * The service name is not used; this only delegates to SendNdef(byte[]).
	 */
	@Override
	public int SendNdef(String serviceName, byte[] data)
			throws ConnectionException {
		return this.SendNdef(data);
	}

	/**
	 * Sends the header alone with length bytes 0x00 0x01. A reply is accepted only if its hex
	 * string ends in "9000" and its first byte is 0x00. Otherwise the method returns null.
	 */
	@Override
	public byte[] ReceiveNdef() throws ConnectionException {

		try {
			this.jalleviaReader.open();

			byte[] send = new byte[8];

			int point = 0;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xBC;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0xFE;
			send[point++] = (byte) 0x00;
			send[point++] = (byte) 0x00;
			send[point++] = (byte) 0x01;
			send[point++] = (byte) 0x0F;

			LOGGER.debug("Send: " + Hex.bytesToHexString(send));

			byte[] res = this.jalleviaReader.exchangeAPDU(send);

			// Checked before logging, so rejected replies are not logged.
			if (!Hex.bytesToHexString(res).endsWith("9000"))
				return null;

			LOGGER.debug("Response: " + Hex.bytesToHexString(res));

			byte status = res[0];

			if (status != 0x00)
				return null;

			// Drops the status byte and the two trailing bytes. Example: a 10-byte reply 00 … 90
			// 00 returns indices 1 to 7 (7 bytes). A 3-byte reply 00 90 00 returns an empty array.
			res = Arrays.copyOfRange(res, 1, res.length - 2);

			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}
	}

	@Override
	public byte[] ReceiveNdef(String serviceName) throws ConnectionException {
		return this.ReceiveNdef();
	}

	/**
	 * Reads a status byte, which must be 0x00, then a version byte, which must equal SNEP_VERSION.
	 * Next comes one request byte, read and ignored. A 4-byte length follows, then that many
	 * payload bytes. This is the wrappingSnep layout with a status byte in front. Empty input
	 * returns null. If the stream ends early, read() gives -1, which becomes 0xFF and fails the
	 * version check.
	 */
	private byte[] unwrapSnep(byte[] resData) {

		ByteArrayInputStream bais = new ByteArrayInputStream(resData);
		if (bais.available() <= 0)
			return null;

		int status = bais.read();
		if (status != 0x00)
			return null;

		byte snepVersion = (byte) bais.read();
		if (snepVersion != SNEP_VERSION)
			return null;

		byte snepReq = (byte) bais.read();

		byte[] ndefLength = NfcUtils.getBytesFromStream(4, bais);

		return NfcUtils.getBytesFromStream(NfcUtils.bytesToInt(ndefLength, 0), bais);
	}

	/**
	 * Same approach as unwrapSnep, using the wrappingNpp layout after a leading status byte. The
	 * version must equal NPP_VERSION. The four entry bytes and the action code are read and
	 * discarded before the 4-byte length and the payload.
	 */
	private byte[] unwrapNpp(byte[] resData) {

		ByteArrayInputStream bais = new ByteArrayInputStream(resData);
		if (bais.available() <= 0)
			return null;

		int status = bais.read();
		if (status != 0x00)
			return null;

		byte nppVersion = (byte) bais.read();
		if (nppVersion != NPP_VERSION)
			return null;

		NfcUtils.getBytesFromStream(4, bais); // Ndef entries
		byte actionCode = (byte) bais.read();

		byte[] ndefLength = NfcUtils.getBytesFromStream(4, bais);

		return NfcUtils.getBytesFromStream(NfcUtils.bytesToInt(ndefLength, 0), bais);
	}

	@Override
	public boolean isPresentCard() throws NFCReaderException {
		return jalleviaReader.isCardPresent();
	}

	/**
	 * Makes up to three attempts. Each one opens the reader, connects to the NFC device and sends
	 * the stop command. It returns as soon as a reply's hex ends in "009000". A null reply and the
	 * failure after three attempts are both caught below and rethrown as "Stop RF failed! ".
	 * Reader errors keep their message, and any other exception is wrapped.
	 */
	@Override
	public void RFPollingStop() throws ConnectionException {
		try {
			byte[] response;
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectNfcDevice();
				response = jalleviaReader.exchangeAPDU(getStopRF());
				if (response == null)
					throw new ConnectionException(
							"No response or response unknown, read block failed");
				if (Hex.toHexString(response).endsWith("009000"))
					return;
			}
			throw new ConnectionException("");
		} catch (ConnectionException e) {
			throw new ConnectionException("Stop RF failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}
	
	/**
	 * Same three-attempt loop as RFPollingStop, without connectNfcDevice. It also has no
	 * catch-all, so runtime exceptions pass through unwrapped.
	 */
	@Override
	public void RFPollingStart() throws ConnectionException {
		try {
			byte[] response;
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				response = jalleviaReader.exchangeAPDU(getStartRF());
				if (response == null)
					throw new ConnectionException(
							"No response or response unknown, read block failed");
				if (Hex.toHexString(response).endsWith("009000"))
					return;
			}
			throw new ConnectionException("");
		} catch (ConnectionException e) {
			throw new ConnectionException("Start RF failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	private byte[] getStopRF() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, (byte) 0xFF };
		LOGGER.debug("Stop RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getStartRF() {
		// Index 5 is never assigned, so it stays 0 from array initialisation. This command differs
		// from getStopRF only in that data byte: 0x00 here, 0xFF there.
		byte[] command = new byte[6];
		command[0]  = (byte) 0xFE; // Init
		command[1]  = (byte) 0x81; // Command CLA
		command[2]  = (byte) 0xFE; // Command INS
		command[3]  = (byte) 0xFE; // Command P1
		command[4]  = (byte) 0x01; // Data length
		
		LOGGER.debug("Start RF Checking Command: " + Hex.toHexString(command));
		return command;
	}
	
	
	/**
	 * Declares 3 data bytes: NoARegUse followed by two zeros. The raw reply is returned, and
	 * sendNdef reads its status from index 0.
	 */
	private byte[] LLC_MAC_Activation(byte NoARegUse) throws ConnectionException {
		LOGGER.debug("LLC_MAC_Activation");
		int nSlen = 0;
		byte[] pSBuf = new byte[8];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xBE; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x03; // Data length
		pSBuf[nSlen++] = NoARegUse;
		pSBuf[nSlen++] = 0; // p1 = 00
		pSBuf[nSlen++] = 0; // p2 = 00

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}

	}

	/**
	 * One data byte carries TypeOfDeActivation. The raw reply is returned unchecked.
	 */
	private byte[] LLC_MAC_DeActivetion(byte TypeOfDeActivation)
			throws ConnectionException {
		LOGGER.debug("LLC_MAC_DeActivetion");
		int nSlen = 0;
		byte[] pSBuf = new byte[6];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xBF; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x01; // Data length
		pSBuf[nSlen++] = TypeOfDeActivation;

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * Carries no data. sendNdef reads the status from index 0 and the PDU type from index 1,
	 * looking for CC.
	 */
	@Override
	public byte[] LLC_Connect_Request() throws ConnectionException {
		LOGGER.debug("LLC_Connect_Request");
		int nSlen = 0;
		byte[] pSBuf = new byte[5];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xB0; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x00; // Data length

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}

	}

	/**
	 * Sends a fixed two-byte data field of zeros. The raw reply is returned.
	 */
	private byte[] LLC_Connect_Response(byte Sel, byte dsl, byte TypeOfReason)
			throws ConnectionException {
		LOGGER.debug("LLC_Connect_Response");
		int nSlen = 0;
		byte[] pSBuf = new byte[7];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xB1; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x02; // Data length

		pSBuf[nSlen++] = (byte) 0x00; // data
		pSBuf[nSlen++] = (byte) 0x00; // data

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * One data byte carries dsl; sendNdef passes 0x00.
	 */
	private byte[] LLC_Disconnect_Request(byte dsl) throws ConnectionException {
		LOGGER.debug("LLC_Disconnect_Request");
		int nSlen = 0;
		byte[] pSBuf = new byte[6];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xB3; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x01; // Data length
		pSBuf[nSlen++] = dsl; // 00 or 01

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * One data byte carries RxDsl. The raw reply is returned.
	 */
	private byte[] LLC_Send_Recieve_Ready(byte RxDsl) throws ConnectionException {
		LOGGER.debug("LLC_Send_Recieve_Ready");
		int nSlen = 0;
		byte[] pSBuf = new byte[6];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xB7; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x01; // Data length
		pSBuf[nSlen++] = RxDsl; // 00 or 01

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}

	}

	/**
	 * If the reply is longer than 2 bytes and its PDU type is not CC, the same command is sent
	 * once more and that second reply is returned instead. A single call can therefore make two
	 * exchanges.
	 */
	@Override
	public byte[] LLC_Send_Symmetry() throws ConnectionException {
		LOGGER.debug("LLC_Send_Symmetry");
		int nSlen = 0;
		byte[] pSBuf = new byte[5];

		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xB4; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) 0x00; // Data length

		try {
			byte[] pRBuf = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(pRBuf));
			if (pRBuf.length > 2 && (pRBuf[1] & 0x7f) != ILLCPConstants.LLC_CC) {
				pRBuf = this.jalleviaReader.exchangeAPDU(pSBuf);
				return pRBuf;
			}
			return pRBuf;
		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * The length byte is the chunk size plus one, covering the leading 0 byte and the data. A
	 * 128-byte chunk from sendNdef gives 0x81 and a 134-byte command. The cast keeps only 8 bits,
	 * so chunks must stay at or below 254 bytes.
	 */
	private byte[] LLC_Send_Information(byte rxSdl, byte[] pSData)
			throws ConnectionException {
		LOGGER.debug("LLC_Send_Information");
		int nSlen = 0;
		byte[] pSBuf = new byte[pSData.length + 6];

		LOGGER.debug("data length: " + pSData.length);
		
		pSBuf[nSlen++] = (byte) 0xFE; // Init
		pSBuf[nSlen++] = (byte) 0xB2; // Command CLA
		pSBuf[nSlen++] = (byte) 0xFE; // Command INS
		pSBuf[nSlen++] = (byte) 0xFE; // Command P1
		pSBuf[nSlen++] = (byte) (pSData.length + 1); // Data length
		pSBuf[nSlen++] = 0; // 00 or 01

		System.arraycopy(pSData, 0, pSBuf, nSlen, pSData.length);

		try {
			byte[] res = this.jalleviaReader.exchangeAPDU(pSBuf);
			LOGGER.debug(Hex.bytesToHexString(res));
			return res;

		} catch (NFCReaderException e) {
			throw new ConnectionException(e);
		}

	}

	/**
	 * Lays out SNEP_VERSION, SNEP_REQ_PUT, the four bytes of intTo4Bytes(data.length), then the
	 * data. Example: 20 bytes of data become a 26-byte frame.
	 */
	private static byte[] wrappingSnep(byte[] data) {
		byte[] wrap = new byte[6 + data.length];

		int p = 0;
		wrap[p++] = SNEP_VERSION;
		wrap[p++] = SNEP_REQ_PUT;

		byte[] ndefLength = NfcUtils.intTo4Bytes(data.length);
		wrap[p++] = ndefLength[0];
		wrap[p++] = ndefLength[1];
		wrap[p++] = ndefLength[2];
		wrap[p++] = ndefLength[3];

		System.arraycopy(data, 0, wrap, p, data.length);

		return wrap;
	}

	/**
	 * Lays out NPP_VERSION, the four NPP_NDEF_ENTRIES bytes (0, 0, 0, 1), ACTION_CODE, four length
	 * bytes, then the data. That is a 10-byte header, so 20 bytes of data become 30.
	 */
	private byte[] wrappingNpp(byte[] data) {
		byte[] wrap = new byte[10 + data.length];

		int p = 0;
		wrap[p++] = NPP_VERSION;
		wrap[p++] = NPP_NDEF_ENTRIES[0];	
		wrap[p++] = NPP_NDEF_ENTRIES[1];
		wrap[p++] = NPP_NDEF_ENTRIES[2];
		wrap[p++] = NPP_NDEF_ENTRIES[3];
		// Only one ndef file
		
		byte[] ndefLength = NfcUtils.intTo4Bytes(data.length);
		wrap[p++] = ACTION_CODE;
		wrap[p++] = ndefLength[0];
		wrap[p++] = ndefLength[1];
		wrap[p++] = ndefLength[2];
		wrap[p++] = ndefLength[3];

		System.arraycopy(data, 0, wrap, p, data.length);

		return wrap;
	}

}
