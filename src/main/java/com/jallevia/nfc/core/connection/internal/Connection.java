/*
 * Drives a JalleviaReader to talk to an NFC card by sending byte commands through exchangeAPDU and
 * reading the replies. Every public method first calls open and connectNfcDevice on the shared
 * reader, so each call stands alone and calls can come in any order. GetATR is the only method
 * here that closes the reader afterwards. The RF methods retry a command up to three times until
 * the reply ends in a success status. GetReaderVersion and DEA_IDLE_REQ check the status word and
 * strip it before returning data, and reader failures surface as ConnectionException.
 */
package com.jallevia.nfc.core.connection.internal;

import com.jallevia.nfc.core.connection.IConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.Hex;

import java.util.Arrays;

import javax.smartcardio.ATR;

import org.apache.log4j.Logger;

public class Connection implements IConnection {

	private static final Logger LOGGER = Logger.getLogger(Connection.class);
	
	/**
	 * Reader shared with subclasses; every command in this class goes through it.
	 */
	protected JalleviaReader jalleviaReader = null;
	
	/**
	 * Last UID read by GetUid; it is set to null whenever UID extraction fails.
	 */
	protected byte[] cardId = null;
	 
	/**
	 * Opens the reader at once, so construction fails with NFCReaderException if the reader cannot
	 * be opened.
	 */
	public Connection(final JalleviaReader jalleviaReader) throws NFCReaderException {
		this.jalleviaReader = jalleviaReader;
		this.jalleviaReader.open();
	}
	
	@Override
	public byte[] GetUid() throws ConnectionException {
		try { 
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			// The UID is kept in cardId as well as returned, and a failed extraction sets cardId
			// to null, so it never holds an earlier card's UID after a failure.
			cardId = extractUidFromAtr();
		} catch (NFCReaderException _ex) {
			// Only the message is carried over; the reader exception is not attached as a cause.
			throw new ConnectionException(_ex.getMessage());
		}
		return cardId;
	}

	@Override
	public ATR GetATR() throws ConnectionException {
		ATR atr = null;
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			atr = jalleviaReader.getATR();
			// The reader is closed only on success; on failure the fixed message replaces the
			// reader's reason.
			jalleviaReader.close();
			return atr;
		} catch (NFCReaderException _ex) {
			throw new ConnectionException("Failed to get ATR from the card.");
		}
	}
	
	/**
	 * Extract UID from ATR
	 * 
	 * @return
	 * @throws NFCReaderException
	 */
	private byte[] extractUidFromAtr() throws NFCReaderException {
		// Both explicit failures below are caught by the final catch and rethrown with a prefix,
		// giving for example "Unable to retrieve cardId. response failed."
		try {
			ATR atr = jalleviaReader.getATR();

			if (atr == null) {
				cardId = null;
				throw new NFCReaderException("response failed.");
			}

			/* Retrieve the UID from the ATR. */
			byte[] historicalBytes = atr.getHistoricalBytes();

			if (historicalBytes == null || historicalBytes.length <= 0) {
				cardId = null;
				throw new NFCReaderException("response failed.");
			}
			LOGGER.debug("Historical Bytes: " + Hex.toHexString(historicalBytes));

			/* The UID follows the first historical byte. */
			byte[] uid = Arrays.copyOfRange(historicalBytes, 1, historicalBytes.length);

			// The first historical byte is dropped: five historical bytes give a four-byte UID
			// from indices 1 to 4, and a single historical byte gives an empty UID rather than an
			// error.
			return uid;

		} catch (Exception Ex) {
			cardId = null;
			throw new NFCReaderException("Unable to retrieve cardId. " + Ex.getMessage());
		}
	}
	
	@Override
	public void RFPollingStop() throws ConnectionException {
		byte[] response = null;
		try {
			// Up to three attempts. A reply without the 009000 ending retries with a fresh open
			// and connect, while a null reply throws at once and ends the loop.
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectNfcDevice();
				response = jalleviaReader.exchangeAPDU(getStopRF());
				if (response == null) {
					throw new ConnectionException("No response or response unknown, read block failed");
				} else if (Hex.toHexString(response).endsWith("009000")) {
					return;
				}
			}
			// Reached after three unsuccessful replies. This and the null-reply exception are both
			// caught below and replaced by the fixed "Stop RF failed! " message.
			throw new ConnectionException("");
		} catch (ConnectionException _ex) {
			throw new ConnectionException("Stop RF failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		} catch (Exception _ex) {
			throw new ConnectionException(_ex);
		}
	}

	@Override
	public void RFPollingStart() throws ConnectionException {
		byte[] response = null;
		try {
			// Same three-attempt loop as RFPollingStop, sending the start command instead.
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectNfcDevice();
				response = jalleviaReader.exchangeAPDU(getStartRF());
				if (response == null) {
					throw new ConnectionException("No response or response unknown, read block failed");
				} else if (Hex.toHexString(response).endsWith("009000")) {
					return;
				}
			}
			throw new ConnectionException("");
		} catch (ConnectionException _ex) {
			throw new ConnectionException("Start RF failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	@Override
	public void RFOff() throws ConnectionException {
		byte[] response = null;
		try {
			
			// Same three-attempt loop, sending the RF off command.
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectNfcDevice();
				response = jalleviaReader.exchangeAPDU(getRFOff());
				if (response == null) {
					throw new ConnectionException("No response or response unknown, read block failed");
				} else if (Hex.toHexString(response).endsWith("009000")) {
					return;
				}
			}
			throw new ConnectionException("");
		} catch (ConnectionException _ex) {
			throw new ConnectionException("Start RF failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	@Override
	public byte[] FindCard() throws ConnectionException {
		byte[] responseApdu = null;
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			// The raw reply is returned without checks, including a null or error reply, so
			// callers must interpret the status themselves.
			byte[] findCardApdu =
					new byte[]{
							(byte)0xFE, 0x4C, (byte)0xFE, (byte)0xFE, 0X04, 0X00, 0X01, 0X01, 0X00
						};
			responseApdu = jalleviaReader.exchangeAPDU(findCardApdu);
			return responseApdu;
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	/*
	 * Get Version
	 */
	@Override
	public byte[] GetReaderVersion() throws ConnectionException {
		byte[] responseApdu = null;

		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			byte[] getReaderVersionApdu = new byte[] { (byte) 0xFE, 0x16, (byte) 0xFE, (byte) 0xFE, 0x00 };
			responseApdu = jalleviaReader.exchangeAPDU(getReaderVersionApdu);

			// Check response
			if (responseApdu == null || responseApdu.length < 3) {
				throw new ConnectionException("No response or response unknown, get version of reader failed");
			}

			// Expected layout is a leading 0 byte, then the version bytes, then a two-byte status
			// word, so the reply needs at least three bytes.
			if (responseApdu[0] != 0) {
				throw new ConnectionException("No response or response unknown, get version of reader failed");
			}

			// Masking with 0xFF prevents sign extension, so the bytes 90 00 give 0x9000. Both
			// sides are cast to short, so the comparison below matches even though 0x9000 is
			// negative as a short.
			short sw = (short) (((responseApdu[responseApdu.length - 2] & 0xFF) << 8) | (responseApdu[responseApdu.length - 1] & 0xFF));
			System.out.println("sw: " + Hex.shortToHexString(sw));

			if (sw != (short) 0x9000) {
				throw new ConnectionException("No response or response unknown, get version of reader failed");
			} else {
				// Reader responded version information
				byte[] readerVersion = new byte[responseApdu.length - 3];
				// Copies bytes 1 through length-3. For example, a six-byte reply 00 a b c 90 00
				// yields the three bytes a b c, and a three-byte reply yields an empty array.
				System.arraycopy(responseApdu, 1, readerVersion, 0, responseApdu.length - 3);
				
				return readerVersion;
			}
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Builds a fresh array on each call; it differs from getStartRF only in its last byte, FF
	 * instead of 00.
	 */
	private byte[] getStopRF() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, (byte) 0xFF };
		LOGGER.debug("Stop RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getStartRF() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, 0x00 };
		LOGGER.debug("Start RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}
	
	private byte[] getRFOff() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x11, (byte) 0xFE, (byte) 0xFE, 0x00 };
		LOGGER.debug("RF Off Command: " + Hex.toHexString(readCom));
		return readCom;
	}

	@Override
	public byte[] DEA_IDLE_REQ() throws ConnectionException {

		byte[] responseApdu = null;

		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			byte[] deaIdleReqApdu = new byte[] { (byte) 0xFE, 0x21,
					(byte) 0xFE, (byte) 0xFE, 0x00
			};
			responseApdu = jalleviaReader.exchangeAPDU(deaIdleReqApdu);

			// A null reply throws, but a reply without the 9000 ending returns null, so callers
			// must handle both outcomes.
			if (responseApdu == null) {
				throw new ConnectionException("No response or response unknown, read block failed");
			} else if (!Hex.toHexString(responseApdu).endsWith("9000")) {
				return null;
			} else {
				// Strips the two-byte status word and returns everything before it.
				return Arrays.copyOfRange(responseApdu, 0, responseApdu.length - 2);
			}
		} catch (NFCReaderException _ex) {
			throw new ConnectionException(_ex.getMessage());
		} 
	}

	
	
}
