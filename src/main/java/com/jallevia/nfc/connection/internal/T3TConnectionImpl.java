/*
 * Reads and writes a Type 3 tag through a JalleviaReader by sending byte commands with
 * exchangeAPDU, and accepts a response only when its length and trailing status bytes match.
 * GetTag drives the main read path. GetIdm opens and connects the reader and reads the IDm. Check
 * then reads block 0, which is parsed into an AttributeInformation giving the NDEF length and
 * capacity, and ReadNdef calls Check once per 16-byte block. Check and ReadNdef do not open or
 * connect the reader themselves; in GetTag they run after GetIdm has done so. Update writes one
 * block through writeBlock, which keeps the time of its last success to decide whether to try once
 * before its retry loop.
 */
package com.jallevia.nfc.connection.internal;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.exception.T3TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type3Tag;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class T3TConnectionImpl extends Connection implements ITagConnection, T3TConnection {
	private static final Logger LOGGER = Logger.getLogger(T3TConnectionImpl.class);

	public T3TConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
		super(jalleviaReader);
	}

	/**
	 * Opens the reader, connects to the tag and stores the IDm from readIDm in the inherited
	 * cardId field, which readBlockBase later builds its command from. Returns null when three
	 * reads gave no matching response, and rethrows reader failures as T3TConnectionException
	 * carrying only the message.
	 */
	public byte[] GetIdm() throws T3TConnectionException {
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			cardId = readIDm();
		}
		catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
		return cardId;
	}

	/**
	 * Uses the same open-and-connect sequence as GetIdm, but returns the wider slice from polling
	 * rather than the 8-byte IDm, and leaves cardId untouched.
	 */
	@Override
	public byte[] Polling() throws T3TConnectionException {
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			return polling();
		}
		catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Block 0 is read even when level asks for neither bit. level is a bit mask, so
	 * GET_TAG_LEVEL_INFO and GET_TAG_LEVEL_NDEF_DATA can both be set, and each is tested on its
	 * own.
	 */
	@Override
	public Tag GetTag(int level) {
		Type3Tag tag = new Type3Tag();
		// READ IDM
		byte[] idm = null;
		try {
			idm = GetIdm();
			tag.SetCardUid(idm);
			tag.SetConnection(this);
			LOGGER.debug("UID: " + Hex.bytesToHexString(idm));

			// READ BLOCK 0
			byte[] block = null;
			// Check returns the 16 data bytes of block 0, and the reads below consume them in
			// order: 1+1+1+2+4+1+1+3+2 = 16.
			block = Check(Type3Tag.SERVICE_CODE_READ_ONLY, 0);
			AttributeInformation aib = new AttributeInformation();
			ByteArrayInputStream bais = new ByteArrayInputStream(block);
			LOGGER.debug("Block 0: " + Hex.bytesToHexString(block));

			// Stays 0 unless two capacity bytes were read; in that case any nonzero NDEF length
			// later fails the capacity check.
			int maxNdefSize = 0;
			if (bais.available() > 0) {
				byte version = (byte) bais.read();
				byte nbRead = (byte) bais.read();
				byte nbWrite = (byte) bais.read();
				byte[] nMaxB = NfcUtils.getBytesFromStream(2, bais);
				if (nMaxB != null && nMaxB.length == 2) {
					// Capacity is counted in 16-byte blocks and read as a big-endian 16-bit value:
					// bytes 0x00 0x0D give 13 blocks, so 208 bytes.
					maxNdefSize = (((nMaxB[0] & 0xFF) << 8) | (nMaxB[1] & 0xFF)) * 16;
				}
				byte[] unused = NfcUtils.getBytesFromStream(4, bais);
				byte writeF = (byte) bais.read();
				byte rwFlag = (byte) bais.read();
				byte[] ln = NfcUtils.getBytesFromStream(3, bais);
				byte[] checkSum = NfcUtils.getBytesFromStream(2, bais);

				aib.setVersion(version);
				aib.setNbRead(nbRead);
				aib.setNbWrite(nbWrite);
				aib.setnMaxB(nMaxB);
				aib.setUnused(unused);
				aib.setWriteF(writeF);
				aib.setRwFlag(rwFlag);
				aib.setLn(ln);
				aib.setCheckSum(checkSum);

			} else {
				// Failed to read block 0, return the tag as filled so far
				throw new T3TConnectionException("");
			}

			int ndefSize = 0;
			// The three Ln bytes go after a zero byte so the three-byte length fills the four-byte
			// read that NfcUtils.bytesToInt makes at offset 0.
			byte[] len = new byte[4];
			len[0] = 0;
			len[1] = aib.getLn()[0];
			len[2] = aib.getLn()[1];
			len[3] = aib.getLn()[2];
			ndefSize = NfcUtils.bytesToInt(len, 0);
			LOGGER.debug("ndefSize: " + ndefSize);

			if (Tag.GET_TAG_LEVEL_INFO == (Tag.GET_TAG_LEVEL_INFO & level)) {
				tag.setAttributeInformation(aib);
				tag.SetNdefSize(ndefSize);
			}

			if (Tag.GET_TAG_LEVEL_NDEF_DATA == (Tag.GET_TAG_LEVEL_NDEF_DATA & level)) {
				byte[] ndef = null;
				// A zero length skips ReadNdef and leaves ndef null, and SetNdef still receives
				// that null.
				if (ndefSize != 0) {
					// Protects ReadNdef, which allocates exactly ndefSize bytes and reads one
					// block per started 16 bytes, from a negative or oversized length.
					if (ndefSize < 0 || ndefSize > maxNdefSize) {
						throw new T3TConnectionException("NDEF length " + ndefSize
								+ " exceeds the tag's NDEF capacity of " + maxNdefSize + " bytes");
					}
					ndef = ReadNdef(ndefSize);
				}
				LOGGER.debug("READ NDEF: " + Hex.bytesToHexString(ndef));
				tag.SetNdef(ndef);
			}

		} catch (ConnectionException e) {
		}
		return tag;
	}

	/**
	 * Block 0 holds the attribute information, so data is read from block 1 on. Each Check call
	 * yields 16 bytes; whole blocks are copied, and only the first remain bytes of the last one.
	 * For ndefSize 40: 40/16 = 2 and 40%16 = 8, so blocks 1 to 3 are read, and 16, 16 and 8 bytes
	 * are copied to offsets 0, 16 and 32.
	 */
	public byte[] ReadNdef(int ndefSize) throws T3TConnectionException {
		byte[] responseAll = new byte[ndefSize];
		byte[] response = null;
		int block = ndefSize / 16;
		int remain = ndefSize % 16;

		// Ndef start at block 1
		if (remain > 0){
			block = block + 1;
		}
		// When the size is a multiple of 16, remain is 0 and the last block is copied in full: 32
		// bytes means blocks 1 and 2.
		for(int i = 1; i <= block; i++) {
			response = Check(Type3Tag.SERVICE_CODE_READ_ONLY,i);
			if(i == block) {
				if(remain > 0) {
					System.arraycopy(response, 0, responseAll, (i-1)*16, remain);
				} else {
					System.arraycopy(response, 0, responseAll, (i-1)*16, 16);
				}
			} else {
				System.arraycopy(response, 0, responseAll, (i-1)*16, 16);
			}
		}
		return responseAll;
	}

	/**
	 * Rereads the IDm on every call and throws if it comes back null, then sends a one-service,
	 * one-block read up to five times. A null response throws at once, while a wrong length or
	 * status tries again. A 32-byte response ending in 9000 succeeds, and bytes 14 to 29 are
	 * returned as the block's 16 bytes.
	 */
	@Override
	public byte[] Check(byte[] serviceCode, int blockNumber) throws T3TConnectionException {
		try {
			byte[] idm = readIDm();
			LOGGER.debug("idm:" + Hex.bytesToHexString(idm));
			if (idm == null)
				throw new T3TConnectionException("");

			for (int i = 0; i < 5; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(generateReadBlockCommand(idm, serviceCode, blockNumber));
				if (response == null) {
					throw new T3TConnectionException(
							"No response or response unknown, read block failed");
				}
				if (response.length == 32
						&& Hex.toHexString(response)
								.endsWith("9000")) {
					return Arrays.copyOfRange(response, 14, 30);
				}
			}
			throw new T3TConnectionException("Reading BLOCK "
					+ blockNumber + " failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Connects again and rereads the IDm on each call before writing. Any exception, not only
	 * reader errors, is rethrown as T3TConnectionException with its message.
	 */
	@Override
	public void Update(byte[] serviceCode, int blockNumber, byte[] data) throws T3TConnectionException {
		try {
			jalleviaReader.connectNfcDevice();
			byte[] cardId = readIDm();
			writeBlock(cardId, serviceCode, blockNumber, data);
		} catch (Exception e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Has the same retry shape as Check, but returns bytes 2 to 29 (28 bytes) of a successful
	 * response. It builds its command from the inherited cardId field rather than the idm
	 * argument, and its failure message reports blockList.
	 */
	private byte[] readBlockBase(int length, byte[] idm, int serviceNum, int serviceCode, int blockNum, int blockList,
			byte timeout) throws T3TConnectionException {
		try {
			int blockNumber = blockList;
			for (int i = 0; i < 5; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(
						getReadBlockCommand(length, cardId, serviceNum, serviceCode, blockNum, blockList, timeout));
				if (response == null) {
					throw new T3TConnectionException("No response or response unknown, read block failed");
				}
				if (response.length == 32 && Hex.toHexString(response).endsWith("9000")) {
					return Arrays.copyOfRange(response, 2, 30);
				}
			}
			throw new T3TConnectionException("Reading BLOCK " + blockNumber + " failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Zero-based index of the attempt in writeBlock's five-try loop that last succeeded; only that
	 * loop sets it.
	 */
	private int lastSuccessFullyWrittenKeyIndex = 0;
	/**
	 * Starts a second in the past, so the first writeBlock call normally sees a gap of at least
	 * 1000 ms and skips the 400 ms single-attempt path.
	 */
	private long lastSuccessFullyWrittenTime = System.currentTimeMillis() -1000;

	private void writeBlock(byte[] cardId, byte[] serviceCode, int blockList, byte[] data)
			throws T3TConnectionException {
		try {
			// Within 400 ms of the last success, one attempt is made first. If its response does
			// not match, control falls through to the full loop, so one write can be sent up to
			// six times.
			if(System.currentTimeMillis() - lastSuccessFullyWrittenTime < 400) {
				byte[] response = jalleviaReader.exchangeAPDU(
						getWriteBlockCommand(cardId, serviceCode, blockList, data));
				if (response == null) {
					throw new T3TConnectionException("No response or response unknown, write block failed");
				}
				// Writes require the response to end in 009000, a longer tail than the 9000 the
				// read paths check.
				if (response.length > 0 && Hex.toHexString(response).endsWith("009000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					return;
				}
			}
			for (int i = 0; i < 5; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(
						getWriteBlockCommand(cardId, serviceCode, blockList, data));
				if (response == null) {
					throw new T3TConnectionException("No response or response unknown, write block failed");
				}
				if (response.length > 0 && Hex.toHexString(response).endsWith("009000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					lastSuccessFullyWrittenKeyIndex = i;
					return;
				}
			}
			throw new T3TConnectionException("Writing BLOCK " + blockList + " failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		}
	}

	/**
	 * Makes three attempts; a 21-byte response ending in 9000 yields bytes 3 to 10 as the 8-byte
	 * IDm. After three non-matching responses it returns null rather than throwing, so callers
	 * must check for null. A null response throws, and the catch below turns that into "Polling
	 * failed! ".
	 */
	private byte[] readIDm() throws T3TConnectionException {
		try {
			for (int i = 0; i < 3; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(getUidCommand());
				if (response == null) {
					throw new T3TConnectionException("No response or response unknown, read block failed");
				}
				if (response.length == 21 && Hex.toHexString(response).endsWith("9000")) {
					response = Arrays.copyOfRange(response, 3, 11);
					return response;
				}
			}
			return null;
		} catch (T3TConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		}
	}

	/**
	 * Sends the same command with the same acceptance test as readIDm, but returns bytes 1 to 18
	 * of the 21-byte response, dropping the first byte and the two trailing status bytes.
	 */
	private byte[] polling() throws T3TConnectionException {
		try {
			for (int i = 0; i < 3; i++) {
				byte[] response = jalleviaReader.exchangeAPDU(getUidCommand());
				if (response == null) {
					throw new T3TConnectionException("No response or response unknown, read block failed");
				}
				if (response.length == 21 && Hex.toHexString(response).endsWith("9000")) {
					response = Arrays.copyOfRange(response, 1, response.length - 2);
					return response;
				}
			}
			return null;
		} catch (T3TConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		} catch (NFCReaderException e) {
			throw new T3TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T3TConnectionException("Polling failed! ");
		}
	}

	private byte[] getUidCommand() {
		byte[] readCom = { (byte) 0xFE, (byte) 0x50, (byte) 0xFE, (byte) 0xFE, 0x07, 0x06, 0x00, 0x12, (byte) 0xFC, 0x00,
				0x00, (byte) 0x90 };
		LOGGER.debug("getUidCommand: " + Hex.toHexString(readCom));
		return readCom;
	}

    /**
     * Seven fixed bytes, the IDm, then six bytes for one service and one block and a closing byte
     * give 14 + idm.length bytes: 22 for an 8-byte IDm. serviceCode must hold at least two bytes.
     */
    private byte[] generateReadBlockCommand(byte[] idm, byte[] serviceCode, int blockNum) {
        byte[] readBlockCommand = new byte[14 + idm.length];
        int pos = 0;
        readBlockCommand[pos++] = (byte) 0xfe;
        readBlockCommand[pos++] = (byte) 0x50;// time out
        readBlockCommand[pos++] = (byte) 0xfe;
        readBlockCommand[pos++] = (byte) 0xfe;
        readBlockCommand[pos++] = (byte) 0x11;//length
        readBlockCommand[pos++] = (byte) 0x10;//length
        readBlockCommand[pos++] = (byte) 0x06;//UID
        System.arraycopy(idm, 0, readBlockCommand, pos, idm.length);
        pos += idm.length;
        readBlockCommand[pos++] = (byte) 0x01; // service数
        readBlockCommand[pos++] = serviceCode[0]; // service
        readBlockCommand[pos++] = serviceCode[1]; // service
        readBlockCommand[pos++] = (byte) 0x01; // block数
        readBlockCommand[pos++] = (byte) 0x80; // block num

        // Only the low eight bits of blockNum are sent, so block 256 would be encoded as 0.
        readBlockCommand[pos++] = (byte) blockNum; // block number

        readBlockCommand[pos++] = (byte) 0x90;

        return readBlockCommand;
    }


    /**
     * A 15-byte head and a 7-byte tail give a 22-byte command. length and length - 1 go into the
     * head, and serviceNum, serviceCode and the block values are each cut to one byte.
     */
    private byte[] getReadBlockCommand(int length, byte[] cardId, int serviceNum, int serviceCode, int blockNum, int blockList, byte timeout) {
		// Read block without encryption; bytes 7..14 receive the card id
        byte[] readCom1 = { (byte) 0xFE, (byte) 0x50, (byte) 0xFE, (byte) 0xFE, (byte) length, (byte) (length -1), 0x06,
        		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// At most 8 bytes of cardId are copied; a shorter id leaves the remaining id bytes zero.
		System.arraycopy(cardId, 0, readCom1, 7, (cardId.length > 8 ? 8 : cardId.length));

		byte[] readCom2 = {
				(byte) serviceNum, // service
				(byte) serviceCode, // service
				0x00, // block
				(byte) blockNum,
				(byte) 0x80, // block list
				(byte) blockList, // block list
				timeout, // timeout
		};

        byte[] readCom = new byte[readCom1.length + readCom2.length];
        System.arraycopy(readCom1,0,readCom,0,readCom1.length);
        System.arraycopy(readCom2,0,readCom, readCom1.length,readCom2.length);
		System.out.println("getReadBlockCommand: " + Hex.toHexString(readCom));
		return readCom;
	}

	/**
	 * Always builds 15 + 22 + 1 = 38 bytes, whatever the size of data.
	 */
	private byte[] getWriteBlockCommand(byte[] cardId, byte[] serviceCode, int blockList, byte[] data) {
		// Write block without encryption; bytes 7..14 receive the card id
		byte[] writeCom1 = {(byte) 0xFE, (byte) 0x50, (byte) 0xFE, (byte) 0xFE, (byte) 0x21, (byte) 0x20, 0x08,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		System.arraycopy(cardId,0,writeCom1,7,(cardId.length > 8 ? 8 : cardId.length));

		// bytes 6..21 receive the block data
		byte[] writeCom2 = {
				0x01, 	// number of services
				serviceCode[0], serviceCode[1],
				0x01, // number of blocks
				(byte) 0x80, // block list
				(byte) blockList, // block list
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
		};
		byte[] writeCom3 = { (byte) 0x90 };

		// Data longer than 16 bytes is cut to 16. Shorter data leaves the rest of the block zero,
		// so a 10-byte array writes 10 bytes plus 6 zeros.
		System.arraycopy(data,0,writeCom2,6,(data.length > 16 ? 16: data.length));

		byte[] writeCom = new byte[writeCom1.length + writeCom2.length + 1];
		System.arraycopy(writeCom1,0,writeCom,0,writeCom1.length);
		System.arraycopy(writeCom2,0,writeCom,writeCom1.length,writeCom2.length);
		System.arraycopy(writeCom3,0,writeCom,writeCom1.length + writeCom2.length,writeCom3.length);
		return writeCom;
	}

	/**
	 * Allocates 10 + idm.length bytes plus two per service and two per block. One service and two
	 * blocks with an 8-byte IDm give 24 bytes, with commandLength 5 + 8 + 2 + 4 = 19. The count
	 * bytes written are twice the list sizes, and each entry supplies exactly its first two bytes,
	 * so a shorter entry throws.
	 */
	private byte[] generateCheckCommand(int numberOfServices, int numberOfBlcoks, List<byte[]> serviceCodeList,
			List<byte[]> blockList, byte[] idm) {
		int numberOfService = serviceCodeList.size() * 2;
		int numberOfBlocklist = blockList.size() * 2;
		byte[] readBlockCommand = new byte[numberOfService + numberOfBlocklist + 10 + idm.length];
		int pos = 0;
		readBlockCommand[pos++] = (byte) 0xfe;
		readBlockCommand[pos++] = (byte) 0x50; // time out
		readBlockCommand[pos++] = (byte) 0xfe;
		readBlockCommand[pos++] = (byte) 0xfe;

		int commandLength = 5 + idm.length + numberOfService + numberOfBlocklist;

		readBlockCommand[pos++] = (byte) (commandLength); // length
		readBlockCommand[pos++] = 0x10; // length
		readBlockCommand[pos++] = 0x06; // UID
		System.arraycopy(idm, 0, readBlockCommand, pos, idm.length);
		pos += idm.length;
		readBlockCommand[pos++] = (byte) numberOfService; // service数
		byte[] serviceCode = null;
		for (int i = 0; i < serviceCodeList.size(); i++) {
			serviceCode = serviceCodeList.get(i);
			System.arraycopy(serviceCode, 0, readBlockCommand, pos, 2);
			pos += 2;
		}

		readBlockCommand[pos++] = (byte) numberOfBlocklist; // number of block
		byte[] block = null;
		for (int i = 0; i < blockList.size(); i++) {
			block = blockList.get(i);
			System.arraycopy(block, 0, readBlockCommand, pos, 2);
			pos += 2;
		}
		readBlockCommand[pos++] = (byte) 0x90;

		return readBlockCommand;
	}

}
