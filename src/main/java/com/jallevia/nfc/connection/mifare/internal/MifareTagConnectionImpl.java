/*
 * Reads and writes MIFARE Classic 1K and 4K cards by sending command frames built here to the
 * reader, and fills a MifareClassic tag from the card's MAD and NDEF sectors. GetTag picks the
 * layout from the last historical ATR byte and reads the MAD sectors to find entries equal to 0x03
 * 0xE1. It then reads those sectors to get the NDEF size and, when asked, the NDEF bytes. Every
 * public sector or block read or write first connects, stores the UID in the inherited cardId and
 * loads the given keys into reader slots 0..n-1, because block commands name a key only by its
 * slot index. Writes share state across calls: the key slot and the time of the last successful
 * write.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.smartcardio.ATR;

import org.apache.log4j.Logger;

public class MifareTagConnectionImpl extends Connection implements ITagConnection, MifareTagConnection {
	private static final Logger LOGGER = Logger.getLogger(MifareTagConnectionImpl.class);
	private static final byte START_SECTOR = 0;
	private static final byte END_SECTOR = 15;
	private byte[] getUID = new byte[] { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };
	/**
	 * Slot index of the key that last wrote a block; writeBlockBase tries it first when that write
	 * succeeded less than 400 ms ago.
	 */
	private int lastSuccessFullyWrittenKeyIndex = 0;
	/**
	 * Starts 1000 ms in the past so the first write is already outside the 400 ms window and goes
	 * through the full key loop.
	 */
	private long lastSuccessFullyWrittenTime = (System.currentTimeMillis() - 1000);
	    
	public MifareTagConnectionImpl( JalleviaReader jalleviaReader) throws NFCReaderException {
		super(jalleviaReader);
	}

	/**
	 * Fills a MifareClassic from the card in the field. RF polling is stopped while sectors are
	 * read and restarted in finally. Connection, argument and authentication errors are swallowed,
	 * so the caller gets a tag holding whatever was set before the failure. Type bytes other than
	 * the two Classic constants skip the sector reads.
	 */
	@Override
	public Tag GetTag(int level) {
		MifareClassic tag = new MifareClassic();
		
		byte[] resData = null;
		byte[] uid = null;
		byte[] historicalBytes = null;
		
		try {
			tag.SetConnection(this); //bir sorun oldiğunda içinde işlenmiş olan datayı almak için
			
			ATR atr = GetATR();
			historicalBytes = atr.getHistoricalBytes();
			uid = GetUid();
			
			LOGGER.debug("Historical Bytes: " + Hex.toHexString(historicalBytes));
			
			// The UID is taken from the historical bytes without their first and last byte,
			// replacing the value GetUid returned; e.g. 7 historical bytes give a 5-byte UID from
			// indexes 1..5. Fewer than two bytes make copyOfRange throw IllegalArgumentException,
			// which the catch below absorbs.
			uid = Arrays.copyOfRange(historicalBytes, 1, historicalBytes.length - 1);
			tag.SetCardUid(uid);
			LOGGER.debug("UID: " + Hex.bytesToHexString(uid));
			
			// The last historical byte selects the card layout in the switch below.
			byte mifareType = historicalBytes[historicalBytes.length - 1];
			RFPollingStop();
			switch (mifareType) {
				//mifare Classic 1K
				case MifareClassic.MIFARE_CLASSIC_1k:
					tag.SetType(MifareClassic.MIFARE_CLASSIC_1k);
					readTag1k(tag, level);
					break;
	
				//Mifare Classic 4K
				case MifareClassic.MIFARE_CLASSIC_4k:
					tag.SetType(MifareClassic.MIFARE_CLASSIC_4k);
					readTag4k(tag, level);
					break;
			}
		} catch (ConnectionException e) {
		} catch (IllegalArgumentException e) {
		} catch (MifareAuthenticationException e) {
		} finally {
			try {
				RFPollingStart();
			} catch (ConnectionException e) {
				return tag;
			}
		}
		return tag;
	}

	/**
	 * Builds the MAD of a 4K card from sector 0 blocks 1–2 and sector 16 blocks 0–2, each read
	 * with PUBLIC_KEY_A_MAD_SECTOR. Each 16-byte block holds eight two-byte entries, and each
	 * block's entry index is offset by 0, 8, 16, 24 or 32 so the index becomes a sector number;
	 * e.g. bytes 4–5 of sector 0 block 2 equal to 0x03 0xE1 register sector 2 + 8 = 10.
	 */
	private void readTag4k(MifareClassic tag, int level) throws ConnectionException, MifareAuthenticationException {
		MAD1 mad1 = new MAD1();
		MAD1 mad2 = new MAD1();
		
		//sector 0 ve sector 16 okunabilecek şekilde yüklenir ve read edilir.
		Sector sector0 = ReadSector(0, new MifareKey[]{PUBLIC_KEY_A_MAD_SECTOR});
		Sector sector16 = ReadSector(16, new MifareKey[]{PUBLIC_KEY_A_MAD_SECTOR});

		//MAD1 yüklenir.
		//sector 0, block 1
		Block block = sector0.getBlock(1);
		byte[] blockData = block.getBlockData();
		mad1.setCrc(blockData[0]);
		mad1.setInfoByte(blockData[1]);
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)(i/2));
		//sector 0, block 2
		block = sector0.getBlock(2);
		blockData = block.getBlockData();
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)((i/2)+8));
		//sector 16, block 0
		block = sector16.getBlock(0);
		blockData = block.getBlockData();
		// Sector numbers found in all five blocks are registered on mad1; mad2 receives only the
		// CRC and info bytes of sector 16 block 0.
		mad2.setCrc(blockData[0]);
		mad2.setInfoByte(blockData[1]);
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)((i/2)+16));
		//sector 16, block 1
		block = sector16.getBlock(1);
		blockData = block.getBlockData();
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)((i/2)+24));
		//sector 16, block 2
		block = sector16.getBlock(2);
		blockData = block.getBlockData();
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)((i/2)+32));
		
		tag.SetMAD1(mad1);
		tag.SetMad2(mad2);
		tag.SetNdefSize(readNdefSize(mad1));
		
		// The NDEF size is read whatever the level; the NDEF bytes, which need every NFC sector
		// read again, are read only when the GET_TAG_LEVEL_NDEF_DATA bit is set in level.
		if ( (level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA)
			tag.SetNdef(readNdef(mad1, mad2));
	}
	
	/**
	 * Same MAD scan as readTag4k, limited to sector 0, whose blocks 1 and 2 give the entries for
	 * sectors 0–7 and 8–15.
	 */
	private void readTag1k(MifareClassic tag, int level) throws ConnectionException, MifareAuthenticationException {
		MAD1 mad1 = new MAD1();
		
		//sector 0 radable diye yüklenir.
		Sector sector = ReadSector(0, new MifareKey[]{PUBLIC_KEY_A_MAD_SECTOR});
		
		//MAD1 yüklenir.
		//sector 0, block 1
		Block block = sector.getBlock(1);
		byte[] blockData = block.getBlockData();
		mad1.setCrc(blockData[0]);
		mad1.setInfoByte(blockData[1]);
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)(i/2));
		//sector 0, block 2
		block = sector.getBlock(2);
		blockData = block.getBlockData();
		for (int i = 0; i < blockData.length; i+=2) 
			if (blockData[i+0] == (byte)0x03 && blockData[i+1] == (byte)0xE1)
				mad1.addNfcSector((byte)((i/2)+8));
		
		tag.SetMAD1(mad1);
		tag.SetNdefSize(readNdefSize(mad1));
		
		if ( (level & Tag.GET_TAG_LEVEL_NDEF_DATA) == Tag.GET_TAG_LEVEL_NDEF_DATA)
			tag.SetNdef(readNdef(mad1));
	}
	
	/**
	 * Reads the three data blocks of each matching sector in the map's key order and appends them
	 * to one buffer, asking NdefUtil after each sector whether the size can already be decided.
	 * The first result other than -1 is returned, so sectors after the one holding the length are
	 * not read. The buffer reserves 48 bytes for every map entry, skipped ones included.
	 */
	private int readNdefSize(MAD1 mad1) throws MifareConnectionException, MifareAuthenticationException {
		HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
		Set<Integer> keySet = nfcSector.keySet();
		Iterator<Integer> iter = keySet.iterator();
		
		int sectorNumber = nfcSector.size();
		byte[] ndefData = new byte[sectorNumber *3*16];
		int point = 0, sectorNum = 0;
		
		while(iter.hasNext()) {
			sectorNum = iter.next();
			byte[] identifiner = nfcSector.get(sectorNum);
			if (identifiner[0] != 0x03 || identifiner[1] != (byte)0xE1)
				continue;
			
			Sector sector = ReadSector(sectorNum, new MifareKey[]{PUBLIC_KEY_A_NFC_SECTOR});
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
			if(size != -1)
				return size;
		}
		LOGGER.debug(Hex.bytesToHexString(ndefData));
		// When no sector yields a size, the whole buffer is analysed once more and that result is
		// returned as is.
		return NdefUtil.analysisNdefSize(ndefData);
	}
	
	/**
	 * Collects the sector numbers whose entry is 0x03 0xE1 from both MADs, reads all of them in
	 * one connection with PUBLIC_KEY_A_NFC_SECTOR, and joins every block except each sector's
	 * last, the trailer, in ascending sector order.
	 */
	private byte[] readNdef(MAD1 mad1, MAD1 mad2) throws MifareConnectionException, MifareAuthenticationException  {
		HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
		Set<Integer> keySet = nfcSector.keySet();
		Iterator<Integer> iter = keySet.iterator();
		HashMap<Integer, byte[]> nfcSector2 = mad2.getNfcSector();
		Set<Integer> keySet2 = nfcSector2.keySet();
		Iterator<Integer> iter2 = keySet2.iterator();
		
		ArrayList<Integer> sectorNumberArray = new ArrayList<Integer>();
		int sectorNum = 0;
		
		while(iter.hasNext()) {
			sectorNum = iter.next();
			byte[] identifiner = nfcSector.get(sectorNum);
			if (identifiner[0] == 0x03 && identifiner[1] == (byte)0xE1)
				sectorNumberArray.add(sectorNum);
		}
		
		while(iter2.hasNext()) {
			sectorNum = iter2.next();
			byte[] identifiner = nfcSector2.get(sectorNum);
			if (identifiner[0] == 0x03 && identifiner[1] == (byte)0xE1)
				sectorNumberArray.add(sectorNum);
		}
		
		Object[] sectorNumbers = sectorNumberArray.toArray();
		Arrays.sort(sectorNumbers);
		Vector<Sector> sectors = _ReadSectors(sectorNumberArray, new MifareKey[]{PUBLIC_KEY_A_NFC_SECTOR});
		
		int length = 0;
		// sectors up to 31 hold 3 data blocks each, sectors 32 to 39 hold 15
		for (Sector sector : sectors)
			length += (sector.getBlocks().length - 1) * 16;
		
		byte[] ndefData = new byte[length];
		int point = 0;
		
		// The read sectors are sorted by number so the TLV bytes are joined in sector order
		// whatever order the two maps iterated in.
		Collections.sort(sectors, new Comparator<Sector>() {
			@Override
			public int compare(Sector a, Sector b){
				return Integer.compare(a.getSectorNumber(), b.getSectorNumber());
			}
		});
		
		//블록수 만큼 순차적으로 읽은 경우 (4k sector16 block1)
		for(int i=0; i<sectors.size(); i++) {
			Sector sector = sectors.get(i);
			Block[] blocks = sector.getBlocks(); 
			for (int j=0; j<blocks.length-1; j++) {
				byte[] temp = blocks[j].getBlockData();
				System.arraycopy(temp, 0, ndefData, point, temp.length);
				point += temp.length;
			}
		}
		
		LOGGER.debug(Hex.bytesToHexString(ndefData));
		return NdefUtil.analysisNdefTlv(ndefData);
	}
	
	
	/**
	 * 1K variant: the sector numbers are sorted before _ReadSectors, which reads them in list
	 * order, so blocks 0–2 of each sector land in the buffer in ascending sector order. The buffer
	 * holds 48 bytes per MAD entry, and matching sectors fill it from the start.
	 */
	private byte[] readNdef(MAD1 mad1) throws MifareConnectionException, MifareAuthenticationException {
		HashMap<Integer, byte[]> nfcSector = mad1.getNfcSector();
		Set<Integer> keySet = nfcSector.keySet();
		Iterator<Integer> iter = keySet.iterator();
		
		int sectorSize = nfcSector.size();
		byte[] ndefData = new byte[sectorSize *3*16];
		int point = 0, sectorNum = 0;
		
		ArrayList<Integer> sectorNumberArray = new ArrayList<Integer>();
		
		while(iter.hasNext()) {
			sectorNum = iter.next();
			byte[] identifiner = nfcSector.get(sectorNum);
			if (identifiner[0] == 0x03 && identifiner[1] == (byte)0xE1)
				sectorNumberArray.add(sectorNum);
		}
		Collections.sort(sectorNumberArray);
		Vector<Sector> sectors = _ReadSectors(sectorNumberArray, new MifareKey[]{PUBLIC_KEY_A_NFC_SECTOR});
		
		for(int i=0; i<sectors.size(); i++) {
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
	 * Reads one sector as the inclusive range [n, n], so on success the vector holds exactly one
	 * element.
	 */
	@Override
	public Sector ReadSector(int sectorNumber, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {		
		return ReadSectors(sectorNumber, sectorNumber, authKeysToTry).elementAt(0);
	}
	
	/**
	 * Wraps the sector in a one-element array, so the sector 0 block 0 rule of WriteSectors
	 * applies here too.
	 */
	@Override
	public void WriteSector(Sector sector, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
		WriteSectors(new Sector[]{sector}, authKeysToTry);
	}
	
	/**
	 * Opens the reader, connects, refreshes cardId and loads the keys into slots before reading,
	 * since readBlockBase addresses keys by slot. A null UID aborts before any key is loaded.
	 * Reader and connection errors are rethrown as MifareConnectionException with the same
	 * message.
	 */
	@Override
	public Block ReadBlock(int sectorNumber, int blockNumber, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			
			if (cardId == null)
				throw new MifareConnectionException("No Mifare card present");
			LOGGER.info("Card Id: " + Hex.bytesToHexString(cardId));
			
			//Loaded keys
			loadKeys( authKeysToTry);
			
			return readBlockBase( sectorNumber, blockNumber, authKeysToTry);
		
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new MifareConnectionException(e.getMessage());
		}		
	}
	
	/**
	 * Loads the keys into slots, then writes through writeBlockBase; any exception is rethrown as
	 * MifareConnectionException carrying only its message.
	 */
	@Override
	public void WriteBlock(int sectorNumber, Block block, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
		try {
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			
			//Loaded keys
			loadKeys(authKeysToTry);
			
			writeBlockBase( sectorNumber, block, authKeysToTry);
		} catch (Exception e) {
			throw new MifareConnectionException(e.getMessage());
		} 
	}
	
	/* 블럭 정보 읽어옴*/
	public Vector<Sector>_ReadSectors(ArrayList<Integer> sectorNums, MifareKey[] authKeysToTry) throws MifareConnectionException {
		Vector<Sector> sectors = new Vector<Sector>();
		int currSectorIndex = 0;
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			
			if (cardId == null)
				throw new MifareConnectionException("No Mifare card present");
			LOGGER.info("Card Id: " + Hex.bytesToHexString(cardId));
			
			//Loaded keys
			loadKeys(authKeysToTry);
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new MifareConnectionException(e.getMessage());
		}
		// Sectors are read in list order with no sorting or range check: numbers above 31 are read
		// as 16 blocks, others as 4. A read failure is rethrown with the sector being read
		// appended, while setup failures above keep their plain message.
		try {
			for (Integer sectorNum : sectorNums) {
				currSectorIndex = sectorNum;
				if (currSectorIndex > 31) { // Mifare 4k
					Block[] blocks = new Block[16];
					for (int i = 0; i < blocks.length; i++)
						blocks[i] = readBlockBase(currSectorIndex, i, authKeysToTry);
					sectors.add(new Sector(currSectorIndex, blocks));
				} else { // Mifare 1k
					Block[] blocks = new Block[4];
					for (int i = 0; i < blocks.length; i++)
						blocks[i] = readBlockBase(currSectorIndex, i, authKeysToTry);
					sectors.add(new Sector(currSectorIndex, blocks));
				}
			}
			return sectors;
		} catch (Exception e) {
			throw new MifareConnectionException(e.getMessage() + " currSectorIndex: " + currSectorIndex);
		}
	}
	
	/**
	 * Reads the inclusive range startSectorIndex..endSectorIndex after one connect and key load,
	 * and a start above the end returns an empty vector. The block count per sector follows the
	 * same rule as _ReadSectors, so a range of 30..33 yields sectors of 4, 4, 16 and 16 blocks.
	 */
	@Override
	public Vector<Sector> ReadSectors(int startSectorIndex, int endSectorIndex, MifareKey[] authKeysToTry) throws MifareConnectionException {
		Vector<Sector> sectors = new Vector<Sector>();
		int currSectorIndex = 0;
		try {
			jalleviaReader.open();
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			
			if (cardId == null)
				throw new MifareConnectionException("No Mifare card present");
			LOGGER.info("Card Id: " + Hex.bytesToHexString(cardId));
			
			//Loaded keys
			loadKeys(authKeysToTry);
			currSectorIndex = startSectorIndex;
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		} catch (ConnectionException e) {
			throw new MifareConnectionException(e.getMessage());
		}
		try {
			for (; currSectorIndex <= endSectorIndex; currSectorIndex++) {
				if (currSectorIndex > 31) { // Mifare 4k
					Block[] blocks = new Block[16];
					for (int i = 0; i < blocks.length; i++) 
						blocks[i] = readBlockBase( currSectorIndex, i, authKeysToTry);
					sectors.add( new Sector(currSectorIndex, blocks));
					
				} else { // Mifare 1k
					Block[] blocks = new Block[4];
					for (int i = 0; i < blocks.length; i++) 
						blocks[i] = readBlockBase( currSectorIndex, i, authKeysToTry);
					sectors.add( new Sector(currSectorIndex, blocks));
				}
			}
			return sectors;
			
		} catch (Exception e) {
			throw new MifareConnectionException(e.getMessage() + " currSectorIndex: " + currSectorIndex);
		}		
	}
	
	/**
	 * Writes every non-null block of each sector in order, blocks 0–3, or 0–15 for sectors above
	 * 31. Sector 0 block 0 is always skipped. The first failing block stops the loop, leaving
	 * earlier blocks written, and any exception becomes a MifareConnectionException whose message
	 * starts with "Exception: ".
	 */
	@Override
	public void WriteSectors(Sector[] sectors, MifareKey[] authKeysToTry) throws MifareConnectionException, MifareAuthenticationException {
		try {
			jalleviaReader.connectNfcDevice();
			cardId = GetUid();
			
			//Loaded keys
			loadKeys(authKeysToTry);
			
			int blockCount = 0;
			for (Sector sector : sectors) {
				int sectorNum = sector.getSectorNumber();
				
				int endBlockNum = 0;
				if (sectorNum > 31) 
					endBlockNum = 15;
				else 
					endBlockNum = 3;
			
				for (blockCount = 0; blockCount <= endBlockNum; blockCount++) {
					if(sectorNum != 0 || blockCount != 0) { 
						Block block = sector.getBlock(blockCount);
						if (block != null) {	
							LOGGER.info("Trying to write sector: " + sectorNum + " block: " + blockCount
									+ " hexData: " + Hex.bytesToHexString(block.getBlockData()));
							writeBlockBase(sectorNum,sector.getBlock(blockCount), authKeysToTry);	
						}
					}
				}
			}
		} catch (Exception e) {
			throw new MifareConnectionException("Exception: " + e.getMessage());
		}
	}

	/* 실제 블럭 읽어오는 부분 */
	private Block readBlockBase(int sectorNumber, int blockNumber, MifareKey[] loadedKeys) throws MifareConnectionException, MifareAuthenticationException {
		try {	
			// Key index i is sent as the slot number, so this relies on loadKeys having put
			// authKeysToTry[i] in slot i. The key type selects 0x00 for key A and 0x04 otherwise.
			for (int i = 0; i < loadedKeys.length; i++) {
				byte keyTypeByte = (byte) ((loadedKeys[i].getKeyType() == MifareKey.KEY_A) ? 0x00 : 0x04);
				
				int bNum = 0;
				// Flat block number: sectors 0–31 have 4 blocks each (128 in all), later sectors
				// 16 each. For example, sector 5 block 3 gives 23 and sector 33 block 2 gives 128
				// + 16 + 2 = 146. Sector 39 block 15 gives 255, the most the single command byte
				// can carry.
				if (sectorNumber > 31) { //4K sector 읽을 경우
					bNum = 128;
					bNum += ((sectorNumber - 32) * 16 + blockNumber);
				} else {  //1k 읽을 경우 
					bNum = sectorNumber * 4 + blockNumber;
				}

				byte[] response = jalleviaReader.exchangeAPDU(getReadBlockCommand(keyTypeByte, (byte) i, bNum));
				if (response == null) {
					throw new MifareConnectionException("No response or response unknown, read block failed");
				}
				// A good reply is 19 bytes: one leading byte, the 16 block bytes and two status
				// bytes whose hex ends in 9000. Any other reply moves on to the next key, and
				// after the last key the read fails.
				if (response.length == 19 && Hex.bytesToHexString(response).endsWith("9000")) {
					response = Arrays.copyOfRange(response, 1, 1+16); // 85 제외 처리
					return new Block(blockNumber, response);
				} 
			}
			throw new MifareConnectionException("Reading BLOCK " + blockNumber + " failed! ");
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		}
	}
	
	/**
	 * Writes one block. When the last success was under 400 ms ago it first retries that key slot,
	 * then falls back to trying every slot from 0. A reply whose hex ends in 009000 counts as
	 * success, refreshes the timestamp and, in the loop, records the slot. A null reply throws at
	 * once instead of trying the next key.
	 */
	private void writeBlockBase(int sectorNumber, Block block, MifareKey[] loadedKeys) throws MifareConnectionException, MifareAuthenticationException {
		try {
			
			int bNum = 0;
			if (sectorNumber > 31) { //4k card
				bNum = 128;
				bNum += ((sectorNumber - 32) * 16 + block.getBlockNumber());
			} else { //1k card
				bNum = sectorNumber * 4 + block.getBlockNumber();
			}
			
			if(System.currentTimeMillis() - lastSuccessFullyWrittenTime < 400) {
				// The stored slot is used only if this call's key array is long enough to hold it.
				// A failed fast attempt falls through to the full loop, which may try that slot
				// again.
				if(loadedKeys.length > lastSuccessFullyWrittenKeyIndex) {
					byte keyTypeByte = (byte) ((loadedKeys[lastSuccessFullyWrittenKeyIndex].getKeyType() == MifareKey.KEY_A) ? 0x00 : 0x04);
					byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte, (byte) lastSuccessFullyWrittenKeyIndex, bNum, block.getBlockData()));
					if (response == null) {
						throw new MifareConnectionException("No response or response unknown, write block failed");
					}
					if (response.length > 0 && Hex.bytesToHexString(response).endsWith("009000")) {
						lastSuccessFullyWrittenTime = System.currentTimeMillis();
						return;
					} 
				}
			}
			
			for (int i = 0; i < loadedKeys.length; i++) {
				byte keyTypeByte = (byte) ((loadedKeys[i].getKeyType() == MifareKey.KEY_A) ? 0x00 : 0x04);
				
				byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand(keyTypeByte, (byte) i, bNum, block.getBlockData()));
				
				if (response == null) {
					throw new MifareConnectionException("No response or response unknown, write block failed");
				}
				if (response.length > 0 && Hex.bytesToHexString(response).endsWith("009000")) {
					lastSuccessFullyWrittenTime = System.currentTimeMillis();
					lastSuccessFullyWrittenKeyIndex = i;
					return;
				} 
			}
			throw new MifareConnectionException("Writing BLOCK " + block.getBlockNumber() + " failed! ");
		} catch (NFCReaderException e) {
			throw new MifareConnectionException(e.getMessage());
		}
	}
	
	
	/**
	 * Loads each key into reader slot 0, 1, 2… in array order. The first reply that is not exactly
	 * 009000 aborts, leaving earlier slots loaded. A null or empty array is rejected, and the
	 * method never returns false.
	 */
	private boolean loadKeys(MifareKey[] authKeysToTry) throws MifareConnectionException {
		if (authKeysToTry != null && authKeysToTry.length != 0) {
			try {
				int keyLocation = 0; 
				for(MifareKey mifareKey : authKeysToTry) {			
					byte keyTypeByte = (byte) ((mifareKey.getKeyType() == MifareKey.KEY_A) ? 0x00 : 0x04);
					byte[] response = jalleviaReader.exchangeAPDU(getLoadKeyCommand(keyTypeByte, mifareKey.getKey(), (byte)keyLocation++));
					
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
		} else {
			throw new MifareConnectionException("Invalid input authKeysToTry");
		}
	}
	
	/**
	 * Builds an 11-byte frame: five header bytes, then the six key bytes copied over the 0xFF
	 * placeholders at offset 5. A key shorter than six bytes makes arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	private byte[] getLoadKeyCommand(byte keyTypeByte, byte[] keyToBeLoaded, byte keyLocation) {
		byte[] loadKey = new byte[] { (byte) 0xFD, 0x2F, keyTypeByte, keyLocation, 0x06,  (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF };
		System.arraycopy(keyToBeLoaded, 0, loadKey, 5, 6);
		return loadKey;
	}
	
	/**
	 * Six-byte frame whose last byte is the flat block number cast to a byte. The frame is also
	 * printed to standard output on every read attempt.
	 */
	private byte[] getReadBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum ) {
		byte[] readCom = new byte[] { (byte) 0xFD, 0x35, keyTypeByte, keyLocations, (byte) 0x01, (byte)blockNum};
		
		System.out.println("getReadBlockCommand: " + Hex.bytesToHexString(readCom));
		return readCom;
	}
	
	/**
	 * 22-byte frame of six header bytes and at most 16 data bytes. Longer data is cut to 16, and
	 * shorter data leaves the rest as zeros from array initialisation.
	 */
	private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocations, int blockNum, byte[] data) {
		byte[] writeCom = new byte[6 + 16];
		writeCom[0] = (byte) 0xFD;
		writeCom[1] = 0x37;
		writeCom[2] = keyTypeByte;
		writeCom[3] = keyLocations;
		writeCom[4] = (byte) 0x11;
		writeCom[5] = (byte) blockNum;
		System.arraycopy(data, 0, writeCom, 6, (data.length > 16 ? 16 : data.length));
		return writeCom;
	}
}
