/*
 * Runs card emulation by sending vendor commands as control transmissions with
 * IOCTL_BYPASS_COMMAND after connectWithoutCard, rather than as card APDUs, so no card has to be
 * present. It inherits the card-side methods from Connection but replaces RFPollingStop and
 * RFPollingStart with control-command versions. Each operation opens and connects on its own and
 * disconnects once a reply arrives. The start, stop and RF methods retry up to three times until
 * the reply's hex text ends in 00. SetNdef reports its outcome as 0 or -1 instead of throwing when
 * the reply rejects the message.
 */
package com.jallevia.nfc.emulator;

import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.Hex;

import org.apache.log4j.Logger;

public class EmulatorConnectionImpl extends Connection implements EmulatorConnection {

	private static final Logger LOGGER = Logger.getLogger(EmulatorConnectionImpl.class);
	
	/**
	 * Uses Connection's constructor, which opens the reader at once.
	 */
	public EmulatorConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
		super(jalleviaReader);
	}

	@Override
	public int SetNdef(byte[] data) throws ConnectionException {
	
		byte[] response = null;

		try {
			jalleviaReader.open();
			jalleviaReader.connectWithoutCard();
			LOGGER.debug("Ndef: " + Hex.bytesToHexString(data));
			byte[] wrappedData = data;
			// The send buffer is two bytes longer than the message, holding the command bytes BD
			// 0F ahead of it.
			byte[] send = new byte[wrappedData.length + 2];
			send[0] = (byte)0xBD;
			send[1] = (byte)0x0F;
			// The 1024-byte limit includes the two prefix bytes, so at most 1022 message bytes
			// fit: 1022 bytes give 1024 and are sent, while 1023 give 1025 and return -1 after
			// disconnecting.
			if (send.length > 1024) {
				jalleviaReader.disconnectNfcDevice();
				return -1;
			}
			System.arraycopy(wrappedData, 0, send, 2, wrappedData.length);
			LOGGER.debug("Send: " + Hex.bytesToHexString(send));
			response = jalleviaReader.transmitControlCommand(JalleviaReader.IOCTL_BYPASS_COMMAND, send);
			LOGGER.debug("Response: " + Hex.bytesToHexString(response));
			jalleviaReader.disconnectNfcDevice();
			// Success needs a non-empty reply whose first byte is 0; the device is already
			// disconnected on either outcome.
			if(response == null || response.length == 0 || response[0] != 0) return -1;
			return 0;
		} catch (NFCReaderException _ex) {
			// Reader failures keep the original exception as the cause.
			throw new ConnectionException(_ex);
		}
	}

	@Override
	public void StopEmulation() throws ConnectionException {
		byte[] response = null;

		try {
			// Up to three attempts. Each one opens, connects without a card, and disconnects after
			// a non-null reply, retrying only when that reply does not end in 00.
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectWithoutCard();
				
				response = jalleviaReader.transmitControlCommand(JalleviaReader.IOCTL_BYPASS_COMMAND, getStopEmulationVendor());

				if (response == null) {
					// Throwing here skips disconnectNfcDevice, and the catch below turns this into
					// the fixed "Stop Emulation failed! " message.
					throw new ConnectionException("No response or response unknown, read block failed");
				} 
				jalleviaReader.disconnectNfcDevice();
				if (Hex.toHexString(response).endsWith("00")) {
					return;
				}
			}
			// Reached after three replies that did not end in 00.
			throw new ConnectionException("");
		} catch (ConnectionException _ex) {
			throw new ConnectionException("Stop Emulation failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		} catch (Exception _ex) {
			throw new ConnectionException(_ex);
		}

	}

	@Override
	public void StartEmulation() throws ConnectionException {

		byte[] response = null;

		try {
			// Same loop as StopEmulation with the start payload, which differs from the stop
			// payload only in its third byte, 00 instead of 01.
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectWithoutCard();
				
				response = jalleviaReader.transmitControlCommand(JalleviaReader.IOCTL_BYPASS_COMMAND, getStartEmulationVendor());
				if (response == null) {
					throw new ConnectionException("No response or response unknown, read block failed");
				} 
				jalleviaReader.disconnectNfcDevice();
				if (Hex.toHexString(response).endsWith("00")) {
					return;
				}
				
			}
			throw new ConnectionException("");
		} catch (ConnectionException _ex) {
			throw new ConnectionException("Start Emulation failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		} catch (Exception _ex) {
			throw new ConnectionException(_ex);
		}
	}

	/**
	 * Overrides Connection's version by sending the two-byte payload as a control command without
	 * a card, instead of the longer FE-prefixed APDU through exchangeAPDU.
	 */
	@Override
	public void RFPollingStop() throws ConnectionException {
		byte[] response = null;

		try {
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectWithoutCard();
				
				response = jalleviaReader.transmitControlCommand(JalleviaReader.IOCTL_BYPASS_COMMAND, getStopRFVendor());
				if (response == null) {
					throw new ConnectionException("No response or response unknown, read block failed");
				}
				
				jalleviaReader.disconnectNfcDevice();
				if (Hex.toHexString(response).endsWith("00")) {
					return;
				}
			}
			throw new ConnectionException("");
		} catch (ConnectionException _ex) {
			throw new ConnectionException("Stop RF failed! ");
		} catch (NFCReaderException e) {
			throw new ConnectionException(e.getMessage());
		} catch (Exception _ex) {
			throw new ConnectionException(_ex);
		}
	}

	/**
	 * Overrides Connection's version in the same way as RFPollingStop, using payload 81 00.
	 */
	@Override
	public void RFPollingStart() throws ConnectionException {
		byte[] response = null;

		try {
			for (int i = 0; i < 3; i++) {
				jalleviaReader.open();
				jalleviaReader.connectWithoutCard();
				
				response = jalleviaReader.transmitControlCommand(JalleviaReader.IOCTL_BYPASS_COMMAND, getStartRFVendor());
				if (response == null) {
					throw new ConnectionException("No response or response unknown, read block failed");
				} 
				jalleviaReader.disconnectNfcDevice();
				if (Hex.toHexString(response).endsWith("00")) {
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

	private byte[] getStopEmulation() {
		byte[] readCom = new byte[] { (byte)0xFE,(byte)0x9F,(byte)0xFE,(byte)0xFE,0x04,0x03,0x01,0x00,0x00 };
		LOGGER.debug("Stop Emulation Command: " + Hex.toHexString(readCom));
		return readCom;
	}
	
	/**
	 * Built fresh on each call, so the array handed to the reader is never shared between calls.
	 */
	private byte[] getStopEmulationVendor() {
		byte[] readCom = new byte[] { (byte)0x9F, 0x03, 0x01, 0x00, 0x00 };
		LOGGER.debug("Stop Emulation Command: " + Hex.toHexString(readCom));
		return readCom;
	}
	
	private byte[] getStartEmulationVendor() {
		byte[] readCom = new byte[] { (byte)0x9F, 0x03, 0x00, 0x00, 0x00 };
		LOGGER.debug("Start Emulation Command: " + Hex.toHexString(readCom));
		return readCom;
	}
	
	private byte[] getStartEmulation() {
		byte[] readCom = new byte[] { (byte)0xFE,(byte)0x9F,(byte)0xFE,(byte)0xFE,0x04,0x03,0x00,0x00,0x00 };
		LOGGER.debug("Start Emulation Command: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getStopRF() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, (byte) 0xFF };
		LOGGER.debug("Stop RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getStopRFVendor() {
		byte[] readCom = new byte[] { (byte) 0x81, (byte) 0xFF };
		LOGGER.debug("Stop RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getStartRFVendor() {
		byte[] readCom = new byte[] { (byte) 0x81, 0x00 };
		LOGGER.debug("Start RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}
	
	private byte[] getStartRF() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x81, (byte) 0xFE, (byte) 0xFE, 0x01, 0x00 };
		LOGGER.debug("Start RF Checking Command: " + Hex.toHexString(readCom));
		return readCom;
	}
	
}
