/*
 * Talks to a Type 1 NFC tag through a JalleviaReader by sending fixed command frames and checking
 * their status bytes, and builds a Type1Tag from what it reads. GetTag drives the flow: it stops
 * RF polling and sends RID. It then reads lock and capability bytes one at a time through
 * ReadByte. At the data level it pulls the whole memory with ReadAll and parses its TLVs in
 * memory, and it restarts polling at the end. ReadByte reopens and reconnects the reader and
 * refreshes the inherited cardId from the ATR before each single-byte read, while ReadAll and
 * WriteEraseByte reuse whatever connection is already open.
 */
package com.jallevia.nfc.connection.internal;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.connection.exception.T1TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type1Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class T1TConnectionImpl extends Connection implements ITagConnection,
		T1TConnection {
	private final static Logger LOGGER = Logger
			.getLogger(T1TConnectionImpl.class);

	public T1TConnectionImpl(JalleviaReader jalleviaReader)
			throws NFCReaderException {
		super(jalleviaReader);
	}

	/**
	 * Returns the tag even when a ConnectionException cuts the reads short, so fields after the
	 * failing step stay unset. The level bits choose how much is read, but the UID and the lock
	 * bytes at block 14 offsets 0 and 1 are read at every level.
	 */
	@Override
	public Tag GetTag(int level) {
		byte lockBlock0 = 0x00;
		byte lockBlock1 = 0x00;

		/* open tag */
		Type1Tag tag = null;

		try {
			/**
			 * get card id
			 */
			tag = new Type1Tag();

			tag.SetConnection(this);

			tag.SetCardUid(GetUid());

			// Polling is stopped before the tag commands and restarted in the finally block,
			// whether or not a read fails.
			RFPollingStop();

			RID();

			// 获取锁定信息
			lockBlock0 = ReadByte(14, 0);
			lockBlock1 = ReadByte(14, 1);

			LOGGER.debug("Lock Block0: " + Hex.byteToHexString(lockBlock0));
			LOGGER.debug("Lock Block1: " + Hex.byteToHexString(lockBlock1));

			tag.SetLock0(lockBlock0);
			tag.SetLock1(lockBlock1);

			// 确定了cardId
			/**
			 * Type 1: 读取(Capability Container, Ndef TLV)信息
			 */
			// CC信息
			if ((level & Tag.GET_TAG_LEVEL_INFO) == Tag.GET_TAG_LEVEL_INFO) {
				// 读取Capability Container(4Bytes)
				byte cc1 = ReadByte(1, 0);
				byte cc2 = ReadByte(1, 1);
				byte cc3 = ReadByte(1, 2);
				byte cc4 = ReadByte(1, 3);
				byte manufactureByte = ReadByte(0, 6);

				tag.SetCapabilityContainer(new CapabilityContainer(cc1, cc2,
						cc3, cc4));

				// readNdefSize walks the TLVs byte by byte from block 1 byte 4, just after the
				// four CC bytes read above, and yields -1 when it does not reach a tag-3 TLV.
				int size = readNdefSize();

				tag.SetNdefSize(size);
				tag.setManufactureByte(manufactureByte);
			}

			// NDEF数据
			if ((level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA) {
				byte[] readAll = ReadAll();
				ByteArrayInputStream bais = new ByteArrayInputStream(readAll);

				byte hr0 = (byte) bais.read();
				byte hr1 = (byte) bais.read();

				// HR0, HR1, six plus two UID bytes and the four skipped bytes make 14 bytes, which
				// is why the remainder below is readAll.length - 14.
				byte[] uid1 = NfcUtils.getBytesFromStream(6, bais);
				byte[] uid2 = NfcUtils.getBytesFromStream(2, bais);
				// skip HR2, RFU and static lock data
				NfcUtils.getBytesFromStream(4, bais);

				tag.SetHr0(hr0);
				tag.SetHr1(hr1);
				tag.SetUid1(uid1);
				tag.SetUid2(uid2);

				// The TLV walk starts at payload index 14. If the payload is the two header bytes
				// followed by memory in eight-byte blocks, this is memory offset 12, the block 1
				// byte 4 where readNdefSize begins.
				byte[] data = NfcUtils.getBytesFromStream(readAll.length - 14,
						bais);

				// analysisNdefTlv returns null when no tag-3 TLV is found, so SetNdef may receive
				// null.
				byte[] ndef = analysisNdefTlv(data);
				LOGGER.debug("Ndef: " + Hex.bytesToHexString(ndef));
				tag.SetNdef(ndef);
			}

		} catch (ConnectionException e) {
		} finally {
			try {
				// Errors from restarting polling are swallowed so the partly or fully built tag is
				// still returned.
				RFPollingStart();
			} catch (ConnectionException e) {
			}
		}
		return tag;
	}

	/**
	 * Reads up to i bytes into a new array of length i. setSize keeps the requested length and
	 * setReadSize the count actually read. That count is smaller when the stream runs short, and
	 * -1 when the stream is already empty and i is positive; the unfilled tail stays zero.
	 */
	private T2TConnectionImpl.Tlv getTlvFromStream(int i, ByteArrayInputStream bais) {
		T2TConnectionImpl.Tlv tlv = new T2TConnectionImpl.Tlv();

		byte[] bs = new byte[i];

		int read = bais.read(bs, 0, bs.length);

		tlv.setData(bs);
		tlv.setSize(i);
		tlv.setReadSize(read);

		return tlv;
	}

	/**
	 * Keeps a running offset that maps to block addr + offset / 8 and byte offset % 8, so offset 9
	 * reads block 2 byte 1. Each one-byte stream holds the next tag byte. Branches that do not
	 * refill it, tag 4 and unknown tags, leave it empty, which ends the loop with -1. Only tag 3
	 * returns, with its length.
	 */
	private int readNdefSize() throws T1TConnectionException {
		int addr = 1;
		int offset = 4;
		byte res = ReadByte(addr, offset++);

		ByteArrayInputStream bais = new ByteArrayInputStream(new byte[] { res });
		int readed = -1;
		int size = 0;
		while (true) {
			if (bais.available() > 0) {
				readed = bais.read();

				switch (readed) {
				case 0:
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });
					break;
				case 1:
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					size = bais.read();
					LOGGER.info("[TLV] size: " + (size & 0xff));
					// The value is skipped by reading and discarding each byte, one reader round
					// trip per byte, so a 20-byte value costs 20 exchanges.
					for (int i = 0; i < size; i++) {
						res = ReadByte(addr + offset / 8, offset++ % 8);
					}
					// Reading the byte after the value loads the next tag for the following
					// iteration.
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					break;
				case 2:
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					size = bais.read();
					LOGGER.info("[TLV] size: " + (size & 0xff));

					for (int i = 0; i < size; i++) {
						res = ReadByte(addr + offset / 8, offset++ % 8);
					}
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					break;
				case 3:
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });
					size = bais.read();

					// A length byte of 0xFF means the next two bytes hold the length; they are
					// placed in the low half of a four-byte array for bytesToInt. A smaller length
					// byte, such as 0x12, is returned directly as 18.
					if (size == 0xFF) {
						byte[] sizeFourByte = new byte[4];
						byte[] sizeTwoByte = new byte[2];

						for (int i = 0; i < 2; i++) {
							sizeTwoByte[i] = ReadByte(addr + offset / 8,
									offset++ % 8);
						}

						LOGGER.info("[TLV] size: "
								+ Hex.bytesToHexString(sizeTwoByte) + "(h)");

						sizeFourByte[0] = 0;
						sizeFourByte[1] = 0;
						sizeFourByte[2] = sizeTwoByte[0];
						sizeFourByte[3] = sizeTwoByte[1];

						size = NfcUtils.bytesToInt(sizeFourByte, 0);
					}

					return size;
				case 4:
					break;
				case 253:
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					size = bais.read();
					LOGGER.info("[TLV] size: " + (size & 0xff));

					for (int i = 0; i < size; i++) {
						res = ReadByte(addr + offset / 8, offset++ % 8);
					}
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });
					break;
				case 254:
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					size = bais.read();
					LOGGER.info("[TLV] size: " + (size & 0xff));

					for (int i = 0; i < size; i++) {
						res = ReadByte(addr + offset / 8, offset++ % 8);
					}
					res = ReadByte(addr + offset / 8, offset++ % 8);
					bais = new ByteArrayInputStream(new byte[] { res });

					break;
				default:
					break;
				}
			} else {
				break;
			}
		}

		return -1;
	}

	/**
	 * Performs the same TLV walk over bytes already in memory and returns the value of the first
	 * tag-3 TLV, or null when the stream ends first. Unlike readNdefSize, tags 4, 254 and unknown
	 * tags skip only their tag byte, and the walk goes on.
	 */
	private byte[] analysisNdefTlv(byte[] readAll) {
		ByteArrayInputStream bais = new ByteArrayInputStream(readAll);
		int readed = -1;
		int size = 0;
		while (true) {
			if (bais.available() > 0) {
				readed = bais.read();

				switch (readed) {
				case 0:
					break;
				case 1:
					size = bais.read();
					NfcUtils.getBytesFromStream(size, bais);
					break;
				case 2:
					size = bais.read();
					NfcUtils.getBytesFromStream(size, bais);
					break;
				case 3:
					size = bais.read();
					if (size == 0xFF) {
						// In the three-byte length form the two following bytes combine high byte
						// first, so FF 01 02 gives 258.
						size = (bais.read() << 8) | bais.read();
					}
					return NfcUtils.getBytesFromStream(size, bais);
				case 4:
					break;
				case 253:
					size = bais.read();
					NfcUtils.getBytesFromStream(size, bais);
					break;
				case 254:
					break;
				default:
					break;
				}
			} else {
				break;
			}
		}

		return null;
	}

	/**
	 * Tries up to three times, reopening and reconnecting the reader each time. Success needs a
	 * response of exactly 9 bytes whose hex ends in 9000. A null response throws at once without
	 * further tries, and reader and connection errors are rethrown as T1TConnectionException with
	 * the same message.
	 */
	@Override
	public void RID() throws T1TConnectionException {
		try {
			for (int i = 0; i < 3; i++) {
				// open reader
				jalleviaReader.open();

				jalleviaReader.connectNfcDevice();

				// collect
				byte[] response = jalleviaReader.exchangeAPDU(getRIDCommand());

				// Process the response
				if (response == null) {
					throw new T1TConnectionException(
							"No response or response unknown, read block failed");
				}

				if (response.length == 9
						&& Hex.toHexString(response).endsWith("9000")) {
					return;
				}
			}
			throw new T1TConnectionException("RID failed! ");

		} catch (NFCReaderException e) {
			throw new T1TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T1TConnectionException(e.getMessage());
		}
	}

	/**
	 * Sends the read-all command up to three times without opening or connecting the reader, so it
	 * relies on an earlier call such as RID having done so. An accepted response is longer than 9
	 * bytes and ends in 9000. Its first byte and the two status bytes are cut off, so a 125-byte
	 * response yields 122 bytes.
	 */
	@Override
	public byte[] ReadAll() throws T1TConnectionException {
		try {
			for (int i = 0; i < 3; i++) {
				// collect
				byte[] response = jalleviaReader.exchangeAPDU(getReadAllCommand());

				// Process the response
				if (response == null) {
					throw new T1TConnectionException(
							"No response or response unknown, read block failed");
				}

				if (response.length > 9
						&& Hex.toHexString(response).endsWith("9000")) {
					LOGGER.debug("ReadAll: " + Hex.bytesToHexString(response));
					response = Arrays.copyOfRange(response, 1,
							response.length - 2);
					return response;
				}
			}
			throw new T1TConnectionException("Read All failed! ");

		} catch (NFCReaderException e) {
			throw new T1TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T1TConnectionException(e.getMessage());
		}
	}

	/**
	 * read one byte of a block
	 *
	 * @param blockAddr
	 *            block address
	 * @param byteOffset
	 *            byte offset in the block
	 * @return Returns the byte
	 * @throws T1TConnectionException
	 */
	@Override
	public byte ReadByte(int blockAddr, int byteOffset)
			throws T1TConnectionException {
		try {
			LOGGER.debug("blockAddr: " + blockAddr + ", offset: " + byteOffset);
			// Every byte read reopens and reconnects the reader and re-extracts the card ID from
			// the ATR, so the byte-by-byte walk in readNdefSize repeats this setup for each byte.
			jalleviaReader.open();

			jalleviaReader.connectNfcDevice();

			// Get card ID
			cardId = extractUidFromAtr();
			if (cardId == null) {
				throw new T1TConnectionException("No Type 1 Tag present");
			}
			LOGGER.info("Card Id: " + Hex.toHexString(cardId));

			return readBlockBase(blockAddr, byteOffset);
		} catch (NFCReaderException e) {
			throw new T1TConnectionException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new T1TConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new T1TConnectionException(e.getMessage());
		}
	}

	/**
	 * Connects without calling open, then writes one byte. Any exception, not only reader errors,
	 * is wrapped in T1TConnectionException carrying just its message.
	 */
	@Override
	public void WriteEraseByte(int blockAddr, int byteOffset, byte data)
			throws T1TConnectionException {
		try {
			jalleviaReader.connectNfcDevice();
			writeBlockBase(blockAddr, byteOffset, data);
		} catch (Exception e) {
			throw new T1TConnectionException(e.getMessage());
		}
	}

	/**
	 * Makes up to five attempts. A response is accepted only if it is exactly 5 bytes and ends in
	 * 9000, and its data byte is at index 2. A null response throws immediately.
	 */
	private byte readBlockBase(int blockAddr, int byteOffset)
			throws T1TConnectionException {
		try {
			for (int i = 0; i < 5; i++) {
				// collect
				byte[] response = jalleviaReader
						.exchangeAPDU(getReadBlockCommand(blockAddr, byteOffset));

				// Process the response
				if (response == null) {
					throw new T1TConnectionException(
							"No response or response unknown, read block failed");
				}

				if (response.length == 5
						&& Hex.toHexString(response).endsWith("9000")) {
					return response[2];
				}
			}
			throw new T1TConnectionException("Reading BLOCK " + blockAddr
					+ "_" + byteOffset + " failed! ");

		} catch (NFCReaderException e) {
			throw new T1TConnectionException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new T1TConnectionException(e.getMessage());
		}
	}

	/**
	 * Starts one second in the past so the first write falls outside the 400 ms window in
	 * writeBlockBase.
	 */
	private long lastSuccessFullyWrittenTime = System.currentTimeMillis() - 1000;

	private void writeBlockBase(int blockAddr, int byteOffset, byte data)
			throws T1TConnectionException {
		try {
			/*
			 * Within 400ms of the last successful write, try once first and
			 * only accept a response ending in 009000
			 */
			if (System.currentTimeMillis() - lastSuccessFullyWrittenTime < 400) {
				// collect
				byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(blockAddr, byteOffset, data));
				// Process the response
				if (response == null) {
					throw new T1TConnectionException("No response or response unknown, write block failed");
				}

				if (response.length > 0 && Hex.toHexString(response).endsWith("009000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					return;
				}
			}

			// 遍历5次
			for (int j = 0; j < 5; j++) {
				// Reached when the quick attempt fails or the window has passed; up to five
				// further sends then accept any response ending in 9000. A write inside the window
				// may therefore send the command six times, and each success restarts the window.
				byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(
						blockAddr, byteOffset, data));
				// Process the response
				if (response == null) {
					throw new T1TConnectionException(
							"No response or response unknown, write block failed");
				}

				if (response.length > 0
						&& Hex.toHexString(response).endsWith("9000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					return;
				}
			}

			throw new T1TConnectionException("Reading BLOCK " + blockAddr
					+ "_" + byteOffset + " failed! ");

		} catch (NFCReaderException e) {
			throw new T1TConnectionException(e.getMessage());
		}
	}

	/**
	 * To extract the cardId from the ATR
	 *
	 * @return
	 * @throws NFCReaderException
	 */
	private byte[] extractUidFromAtr() throws NFCReaderException {
		// Takes the four ATR bytes just before the final byte; for a 21-byte ATR these are indices
		// 16 to 19. An ATR of five bytes or fewer, or any other failure, clears cardId and throws
		// NFCReaderException with a prefixed message, so a returned array always has four bytes.
		try {
			// The cardId is in the Historical Bytes
			/**
			 * 3B 8F 80 01 80 4F 0C A0 00 00 03 06 03 00 D7 00 00 00 00 00 6A
			 */

			byte[] ret = jalleviaReader.getATR().getBytes();
			LOGGER.debug("ret: " + Hex.toHexString(ret));

			// Check response length
			if (ret.length <= 5) {
				cardId = null;
				throw new NFCReaderException("response failed.");
			}

			// Take the 4 bytes before the last byte
			ret = Arrays.copyOfRange(ret, ret.length - 5, ret.length - 1);
			cardId = ret;
			return ret;
		} catch (Exception e) {
			cardId = null;
			throw new NFCReaderException("Unable to retrieve cardId. "
					+ e.getMessage());
		}
	}

	/**
	 * The four command builders share a fixed four-byte prefix. The fifth byte equals the number
	 * of bytes after it: 2, 2, 4 and 5. Then come 0x10 and an operation byte: 0 for RID here, 1
	 * for read-all, 2 for read-byte and 3 for write-byte.
	 */
	private byte[] getRIDCommand() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE, (byte) 0xFE,
				(byte) 0x02, (byte) 0x10, (byte) 0x00 };
		LOGGER.debug("getReadBlockCommand: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getReadAllCommand() {
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE, (byte) 0xFE,
				(byte) 0x02, (byte) 0x10, (byte) 0x01 };
		LOGGER.debug("getReadBlockCommand: " + Hex.toHexString(readCom));
		return readCom;
	}

	/**
	 * get read byte command
	 *
	 * @param blockAddr
	 * @param byteOffset
	 * @return read command
	 */
	private byte[] getReadBlockCommand(int blockAddr, int byteOffset) {
		// blockAddr and byteOffset are cast to byte, so only their low eight bits are sent; 256
		// would go out as 0.
		byte[] readCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE, (byte) 0xFE,
				(byte) 0x04, (byte) 0x10, (byte) 0x02, (byte) blockAddr,
				(byte) byteOffset };
		LOGGER.debug("getReadBlockCommand: " + Hex.toHexString(readCom));
		return readCom;
	}

	private byte[] getWriteBlockCommand(int blockAddr, int byteOffset, byte data) {
		byte[] writeCom = new byte[] { (byte) 0xFE, (byte) 0x9E, (byte) 0xFE, (byte) 0xFE,
				(byte) 0x05, (byte) 0x10, (byte) 0x03, (byte) blockAddr,
				(byte) byteOffset, data };
		return writeCom;
	}

}
