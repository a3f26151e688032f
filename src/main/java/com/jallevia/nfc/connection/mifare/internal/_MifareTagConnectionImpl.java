/*
 * Reads and writes MIFARE Classic tags through a JalleviaReader by sending reader commands over
 * exchangeAPDU to load keys, read blocks and write blocks. Each public read or write connects to
 * the device, fetches the card UID and loads the caller's keys into numbered reader slots, so slot
 * i holds authKeysToTry[i]. It then tries those slots in order for each block. GetTag builds a
 * MifareClassic from the UID and the sector 0 directory (MAD1), and adds the NDEF data from the
 * sectors that directory marks when the caller asks for it. Writes remember the slot that last
 * worked and when it worked, and this state is shared by all calls on the same instance.
 */
package com.jallevia.nfc.connection.mifare.internal;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.nfc.connection.mifare.Block;
import com.jallevia.nfc.connection.mifare.MAD1;
import com.jallevia.nfc.connection.mifare.MifareAuthenticationException;
import com.jallevia.nfc.connection.mifare.MifareKey;
import com.jallevia.nfc.connection.mifare.MifareTagConnection;
import com.jallevia.nfc.connection.mifare.Sector;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.MifareClassic;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.utils.Hex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.smartcardio.ATR;

import org.apache.log4j.Logger;

public class _MifareTagConnectionImpl extends Connection implements ITagConnection, MifareTagConnection {

	private static final Logger LOGGER = Logger.getLogger(_MifareTagConnectionImpl.class);

	private static final byte START_SECTOR = (byte) 0;
	private static final byte END_SECTOR = (byte) 15;

	private byte[] getUID = new byte[] { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };

	/**
	 * Reader key slot of the most recent successful write; writeBlockBase tries this slot first
	 * while that success is recent.
	 */
	private int lastSuccessFullyWrittenKeyIndex = 0;
	/**
	 * Starts 1000 ms in the past, which is more than the 400 ms window, so the fast path in
	 * writeBlockBase cannot fire before a first real write.
	 */
	private long lastSuccessFullyWrittenTime = System.currentTimeMillis() - 1000;

	public _MifareTagConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
		super(jalleviaReader);
	}

	/**
	 * Fills the tag step by step and returns it at the first connection, argument or
	 * authentication failure, so a caller can get a tag with only some fields set. RF polling is
	 * stopped before the sector reads and restarted in the finally block. The NDEF size is always
	 * attempted, but NDEF content is read only when level has the GET_TAG_LEVEL_NDEF_DATA bit set.
	 */
	@Override
	public Tag GetTag(int level) {
		MifareClassic tag = new MifareClassic();
		byte[] resData = null;
		byte[] uid = null;
		byte[] historicalBytes = null;
		try {
			tag.SetConnection(this);
			ATR atr = GetATR();
			historicalBytes = atr.getHistoricalBytes();

			uid = GetUid();
			tag.SetCardUid(uid);
			LOGGER.debug("UID: " + Hex.bytesToHexString(uid));
			RFPollingStop();

			// Sector 0 is read with the MAD key; its blocks 1 and 2 hold two-byte directory
			// entries, one per sector.
			MAD1 mad1 = new MAD1();
			Sector sector0 = ReadSector(0, new MifareKey[] { PUBLIC_KEY_A_MAD_SECTOR });
			Block block1 = sector0.getBlock(1);
			byte[] blockData1 = block1.getBlockData();
			mad1.setCrc(blockData1[0]);
			mad1.setInfoByte(blockData1[1]);
			// The byte pair at index i describes sector i/2, so bytes 4 and 5 map to sector 2. A
			// pair equal to 0x03, 0xE1 is recorded with addNfcSector.
			for (int i = 0; i < blockData1.length; i += 2) {
				if ((blockData1[i] == 0x03) && (blockData1[i + 1] == (byte) 0xE1))
					mad1.addNfcSector(i / 2);
			}

			Block block2 = sector0.getBlock(2);
			byte[] blockData2 = block2.getBlockData();
			// Block 2 continues from sector 8, so the pair at index 6 maps to sector 3 + 8 = 11.
			for (int i = 0; i < blockData2.length; i += 2) {
				if ((blockData2[i] == 0x03) && (blockData2[i + 1] == (byte) 0xE1))
					mad1.addNfcSector((i / 2) + 8);
			}

			tag.SetMAD1(mad1);
			tag.SetNdefSize(readNdefSize(mad1));
			if ((level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA) {
				tag.SetNdef(readNdef(mad1));
			}
		} catch (ConnectionException e) {
			return tag;
		} catch (IllegalArgumentException e) {
			return tag;
		} catch (MifareAuthenticationException e) {
			return tag;
		} finally {
			try {
				RFPollingStart();
			} catch (ConnectionException e) {
				// the tag is returned with whatever could be read
				return tag;
			}
		}
		return tag;
	}

	/**
	 * Appends blocks 0 to 2 of each marked sector to one buffer and asks NdefUtil for the size
	 * after every sector, returning the first value other than -1, so reading stops as soon as a
	 * size can be parsed. The buffer holds 48 bytes per marked sector: three sectors give 144
	 * bytes. Sectors are visited in the map's key-set order. If no attempt yields a size, the
	 * result of a final parse of the whole buffer is returned, which may still be -1.
	 */
	private int readNdefSize(MAD1 mad1) throws MifareConnectionException, MifareAuthenticationException {
		HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
		Set<Integer> keySet = nfcSector.keySet();
		Iterator<Integer> iter = keySet.iterator();

		int sectorNumber = nfcSector.size();
		byte[] ndefData = new byte[sectorNumber * 3 * 16];
		int point = 0;
		while (iter.hasNext()) {
			int sectorNum = iter.next().intValue();
			byte[] identifiner = nfcSector.get(sectorNum);
			if ((identifiner[0] == 0x03) && (identifiner[1] == (byte) 0xE1)) {
				Sector sector = ReadSector(sectorNum, new MifareKey[] { PUBLIC_KEY_A_NFC_SECTOR });
				byte[] temp = sector.getBlock(0).getBlockData();
				System.arraycopy(temp, 0, ndefData, point, temp.length);
				point += temp.length;
				temp = sector.getBlock(1).getBlockData();
				System.arraycopy(temp, 0, ndefData, point, temp.length);
				point += temp.length;
				temp = sector.getBlock(2).getBlockData();
				System.arraycopy(temp, 0, ndefData, point, temp.length);
				point += temp.length;
				int size = NdefUtil.analysisNdefSize(ndefData);
				if (size != -1)
					return size;
			}
		}
		LOGGER.debug(Hex.bytesToHexString(ndefData));
		return NdefUtil.analysisNdefSize(ndefData);
	}

	/**
	 * Unlike readNdefSize, this reads every marked sector before parsing. Sector numbers are
	 * sorted ascending so the blocks join in sector order: sectors 4, 1 and 2 are laid out as 1,
	 * 2, 4 across 144 bytes. Block 3 of each sector, the trailer, is left out. The whole buffer
	 * goes to NdefUtil.analysisNdefTlv, and its result is returned.
	 */
	private byte[] readNdef(MAD1 mad1) throws MifareConnectionException, MifareAuthenticationException {
		HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
		Set<Integer> keySet = nfcSector.keySet();
		Iterator<Integer> iter = keySet.iterator();

		int sectorSize = nfcSector.size();
		byte[] ndefData = new byte[sectorSize * 3 * 16];
		int point = 0;
		ArrayList<Integer> sectorNumberArray = new ArrayList<Integer>();
		while (iter.hasNext()) {
			int sectorNum = iter.next().intValue();
			byte[] identifiner = nfcSector.get(sectorNum);
			if ((identifiner[0] == 0x03) && (identifiner[1] == (byte) 0xE1)) {
				sectorNumberArray.add(sectorNum);
			}
		}
		
		Object[] sectorNumbers = sectorNumberArray.toArray();
		// Sorting the boxed Integers as Objects works because Integer is Comparable.
		Arrays.sort(sectorNumbers);
		
		// only the sectors the MAD lists, in order
		Vector<Sector> sectors = new Vector<>();
		for (Object sectorNumber : sectorNumbers)
			sectors.add(ReadSector((Integer) sectorNumber, new MifareKey[] { PUBLIC_KEY_A_NFC_SECTOR }));
		
		for(int i = 0; i < sectors.size(); i++){
			Sector sector = sectors.get(i);
			byte[] temp = sector.getBlock(0).getBlockData();
			System.arraycopy(temp, 0, ndefData, point, temp.length);
			point += temp.length;
			temp = sector.getBlock(1).getBlockData();
			System.arraycopy(temp, 0, ndefData, point, temp.length);
			point += temp.length;
			temp = sector.getBlock(2).getBlockData();
			System.arraycopy(temp, 0, ndefData, point, temp.length);
			point += temp.length;
		}

		LOGGER.debug(Hex.bytesToHexString(ndefData));
		return NdefUtil.analysisNdefTlv(ndefData);
	}

	/**
	 * Reads one sector as a one-element range, so failures, authentication included, arrive as
	 * MifareConnectionException from ReadSectors.
	 */
	@Override
	public Sector ReadSector(int sectorNumber, MifareKey[] authKeysToTry) throws MifareConnectionException,
			MifareAuthenticationException {
		return ReadSectors(sectorNumber, sectorNumber, authKeysToTry).elementAt(0);
	}

	/**
	 * Delegates so that single and batch writes share the same skipping of sector 0 block 0 and of
	 * null blocks.
	 */
	@Override
	public void WriteSector(Sector sector, MifareKey[] authKeysToTry) throws MifareConnectionException,
			MifareAuthenticationException {
		WriteSectors(new Sector[] { sector }, authKeysToTry);
	}

	/**
	 * Opens the reader, connects, requires a UID and reloads the keys on every call, so a block
	 * can be read without any earlier setup. Reader and connection errors are rethrown as
	 * MifareConnectionException with their message.
	 */
	@Override
	public Block ReadBlock(int sectorNumber, int blockNumber, MifareKey[] authKeysToTry)
			throws MifareConnectionException, MifareAuthenticationException {
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			if (cardId == null) {
				throw new MifareConnectionException("No Mifare card present");
			}
			LOGGER.info("Card Id: " + Hex.bytesToHexString(cardId));
			loadKeys(authKeysToTry);
			return readBlockBase(sectorNumber, blockNumber, authKeysToTry);
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new MifareConnectionException(e.getMessage());
		}
	}

	/**
	 * This method does not open the reader or check the UID for null. Every exception it catches,
	 * authentication failures included, becomes a MifareConnectionException.
	 */
	@Override
	public void WriteBlock(int sectorNumber, Block block, MifareKey[] authKeysToTry) throws MifareConnectionException,
			MifareAuthenticationException {

		try {
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			loadKeys(authKeysToTry);
			writeBlockBase(sectorNumber, block, authKeysToTry);
		} catch (Exception e) {
			throw new MifareConnectionException(e.getMessage());
		}
	}

	/**
	 * Reads sectors startSectorIndex to endSectorIndex inclusive, four blocks each, after a single
	 * key load. If start is above end, the vector comes back empty.
	 */
	@Override
	public Vector<Sector> ReadSectors(int startSectorIndex, int endSectorIndex, MifareKey[] authKeysToTry)
			throws MifareConnectionException {

		Vector<Sector> sectors = new Vector<>();
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			if (cardId == null) {
				throw new MifareConnectionException("No Mifare card present");
			}
			
			LOGGER.info("Card Id: " + Hex.bytesToHexString(cardId));
			loadKeys(authKeysToTry);

			// Declared outside the loop so the catch can report which sector failed, for example
			// "... currSectorIndex: 5". No partial result is returned.
			int currSectorIndex = startSectorIndex;
			try {
				for (currSectorIndex = startSectorIndex; currSectorIndex <= endSectorIndex; currSectorIndex++) {
					Block blocks[] = new Block[4];
					for (int i = 0; i < blocks.length; i++) {
						blocks[i] = readBlockBase(currSectorIndex, i, authKeysToTry);
					}
					sectors.add(new Sector(currSectorIndex, blocks));
				}
			} catch (Exception e) {
				throw new MifareConnectionException(e.getMessage() + " currSectorIndex: " + currSectorIndex);
			}

		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new MifareConnectionException(e.getMessage());
		}

		return sectors;

	}

	/**
	 * Connects and loads keys once, then writes blocks 0 to 3 of each sector in array order. Block
	 * 0 of sector 0 and any null block are skipped, so a Sector need only carry the blocks to
	 * change.
	 */
	@Override
	public void WriteSectors(Sector[] sectors, MifareKey[] authKeysToTry) throws MifareConnectionException,
			MifareAuthenticationException {
		try {
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			loadKeys(authKeysToTry);

			for (Sector sector : sectors) {
				for (int i = 0; i <= 3; i++) {
					if ((sector.getSectorNumber() == 0) && (i == 0))
						continue;
					Block block = sector.getBlock(i);
					if (block == null)
						continue;
					LOGGER.info("Trying to write sector: " + sector.getSectorNumber() + " block: " + i + " hexData: "
							+ Hex.bytesToHexString(block.getBlockData()));
					writeBlockBase(sector.getSectorNumber(), sector.getBlock(i), authKeysToTry);
				}
			}
		} catch (Exception e) {
			throw new MifareConnectionException("Exception: " + e.getMessage());
		}
	}

	/**
	 * Tries key slots 0 to n-1 in order and addresses the card by absolute block number
	 * sectorNumber * 4 + blockNumber, so sector 3 block 2 is block 14. The keys must already be
	 * loaded by loadKeys from the same array, because the slot number is the array index.
	 */
	private Block readBlockBase(int sectorNumber, int blockNumber, MifareKey[] loadedKeys)
			throws MifareConnectionException, MifareAuthenticationException {
		try {
			for (int i = 0; i < loadedKeys.length; i++) {
				byte keyTypeByte = (byte) (loadedKeys[i].getKeyType() == MifareKey.KEY_A ? 0x00 : 0x04);
				byte[] response = jalleviaReader.exchangeAPDU(getReadBlockCommand(keyTypeByte, (byte) i, sectorNumber * 4
						+ blockNumber));
				if (response == null) {
					throw new MifareConnectionException("No response or response unknown, read block failed");
				}
				// A 19-byte reply ending in 9000 counts as success, and bytes 1 to 16 become the
				// block data. Any other non-null reply moves on to the next slot; a null reply
				// aborts at once.
				if ((response.length == 19) && Hex.bytesToHexString(response).endsWith("9000")) {
					response = Arrays.copyOfRange(response, 1, 17);
					return new Block(blockNumber, response);
				} else {
					continue;
				}
			}
			throw new MifareConnectionException("Reading BLOCK " + blockNumber + " failed! ");
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		}

	}

	/**
	 * Fast path: if the last successful write was less than 400 ms ago and its slot index fits
	 * this key array, that slot is tried first. For example, after a success at t, a write at
	 * t+300 ms tries the same slot. On success only the time is refreshed. On any other non-null
	 * reply, control falls through to the full scan.
	 */
	private void writeBlockBase(int sectorNumber, Block block, MifareKey[] loadedKeys)
			throws MifareConnectionException, MifareAuthenticationException {
		try {

			if (((System.currentTimeMillis() - lastSuccessFullyWrittenTime) < 400)
					&& (loadedKeys.length > lastSuccessFullyWrittenKeyIndex)) {
				byte keyTypeByte = (byte) (loadedKeys[lastSuccessFullyWrittenKeyIndex].getKeyType() == MifareKey.KEY_A ? 0x00
						: 0x04);
				byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte,
						(byte) lastSuccessFullyWrittenKeyIndex, sectorNumber * 4 + block.getBlockNumber(),
						block.getBlockData()));
				if (response == null) {
					throw new MifareConnectionException("No response or response unknown, write block failed");
				}
				if ((response.length > 0) && Hex.bytesToHexString(response).endsWith("009000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					return;
				}
			}

			// Full scan over slots 0 to n-1. Success needs a non-empty reply ending in 009000, and
			// the slot that worked is stored for the next fast path.
			for (int i = 0; i < loadedKeys.length; i++) {
				byte keyTypeByte = (byte) (loadedKeys[i].getKeyType() == MifareKey.KEY_A ? 0x00 : 0x04);
				byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte, (byte) i, sectorNumber * 4
						+ block.getBlockNumber(), block.getBlockData()));
				if (response == null) {
					throw new MifareConnectionException("No response or response unknown, write block failed");
				}
				if ((response.length > 0) && Hex.bytesToHexString(response).endsWith("009000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					lastSuccessFullyWrittenKeyIndex = i;
					return;
				} else {
					continue;
				}
			}
			throw new MifareConnectionException("Writing BLOCK " + block.getBlockNumber() + " failed! ");
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		}
	}

	/**
	 * Loads authKeysToTry[i] into reader slot i, sending 0x00 for KEY_A and 0x04 for any other
	 * type. Each reply must be exactly 009000; the first failure throws and leaves the earlier
	 * slots loaded. Null or empty input throws before any command is sent. The method returns true
	 * or throws, never false.
	 */
	private boolean loadKeys(MifareKey[] authKeysToTry) throws MifareConnectionException {
		if (authKeysToTry == null || authKeysToTry.length == 0) {
			throw new MifareConnectionException("Invalid input authKeysToTry");
		}

		try {

			int keyLocation = 0;
			for (MifareKey mifareKey : authKeysToTry) {
				byte keyTypeByte = (byte) (mifareKey.getKeyType() == MifareKey.KEY_A ? 0x00 : 0x04);
				byte[] response = jalleviaReader.exchangeAPDU(getLoadKeyCommand(keyTypeByte, mifareKey.getKey(),
						(byte) keyLocation++));

				if (response == null) {
					throw new MifareConnectionException("Key Load failed, No response or response unknown");
				}

				if (!Hex.bytesToHexString(response).equals("009000")) {
					LOGGER.error("Key Load failed mifareKey: " + mifareKey);
					throw new MifareConnectionException("Key Load failed mifareKey: " + mifareKey);
				}
			}
			LOGGER.info("Auth keys are loaded");
			return true;
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		}

	}

	// Load key: FD 2F <key type> <key slot> 06 <6 key bytes>
	private byte[] getLoadKeyCommand(byte keyTypeByte, byte[] keyToBeLoaded, byte keyLocation) {

		// The six 0xFF bytes are overwritten by the first six key bytes, so the key must have at
		// least six bytes or arraycopy throws.
		byte[] loadKey = { (byte) 0xFD, 0x2F, keyTypeByte, keyLocation, 0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		System.arraycopy(keyToBeLoaded, 0, loadKey, 5, 6);
		return loadKey;
	}

	// Read block: FD 35 <key type> <key slot> 01 <block number>
	private byte[] getReadBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum) {
		// The block number is narrowed to a byte; for sectors 0 to 15 it never exceeds 63.
		byte[] readCom = { (byte) 0xFD, 0x35, keyTypeByte, keyLocations, 0x01, (byte) blockNum };
		System.out.println("getReadBlockCommand: " + Hex.bytesToHexString(readCom));
		return readCom;
	}

	// Write block: FD 37 <key type> <key slot> 11 <block number> <16 data bytes>
	private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum, byte[] data) {
		// The command is 22 bytes: six header bytes, then 16 data bytes. Longer data is cut to 16
		// bytes, and shorter data leaves the remaining bytes zero.
		byte[] writeCom = new byte[22];
		writeCom[0] = (byte) 0xFD;
		writeCom[1] = 0x37;
		writeCom[2] = keyTypeByte;
		writeCom[3] = keyLocations;
		writeCom[4] = 0x11;
		writeCom[5] = (byte) blockNum;
		System.arraycopy(data, 0, writeCom, 6, data.length > 16 ? 16 : data.length);
		return writeCom;
	}

}
