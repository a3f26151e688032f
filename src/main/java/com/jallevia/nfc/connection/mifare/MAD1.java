package com.jallevia.nfc.connection.mifare;

import java.util.HashMap;

/**
 * A MIFARE Application Directory (MAD1, or MAD2 on a 4K): its CRC, info byte and the
 * sectors it gives to NFC (AID 03 E1), keyed by sector number.
 */
public class MAD1 {
	private static final byte[] NFC_AID = { 0x03, (byte) 0xE1 };
	private static final byte INFO_BYTE = 0x01;
	private static final byte GPB_MAD1 = (byte) 0xC1;
	private static final byte GPB_MAD2 = (byte) 0xC2;
	private static final byte[] ACCESS_BITS_READ_ONLY = { 0x07, (byte) 0x8F, 0x0F };

	private byte crc;
	private byte infoByte;
	private HashMap<Integer, byte[]> nfcSector = new HashMap<Integer, byte[]>();

	public void setCrc(byte crc) {
		this.crc = crc;
	}

	public void setInfoByte(byte infoByte) {
		this.infoByte = infoByte;
	}

	public void addNfcSector(int sectorNumber) {
		nfcSector.put(sectorNumber, NFC_AID);
	}

	public HashMap<Integer, byte[]> getNfcSector() {
		return nfcSector;
	}

	/**
	 * Sector 0 of a 1K for this NDEF TLV: blocks 1 and 2 (CRC, info, AIDs of sectors 1
	 * to 15) and the MAD sector trailer.
	 */
	public static byte[] getMAD1SectorContent(byte[] ndef, boolean writable) throws MAD1Exception {
		int sectors = (ndef.length + 47) / 48;
		if (sectors > 15) {
			throw new MAD1Exception("NDEF of " + ndef.length + " bytes does not fit a MIFARE Classic 1K");
		}
		return madSector(sectors, 16, GPB_MAD1, writable);
	}

	/**
	 * Sector 0 of a 4K for this NDEF TLV (sectors 1 to 15), MAD2 present.
	 */
	public static byte[] getMAD1SectorContentFor4k(byte[] ndef, boolean writable) throws MAD1Exception {
		return madSector(Math.min(sectorsFor4k(ndef), 15), 16, GPB_MAD2, writable);
	}

	/**
	 * Sector 16 of a 4K for this NDEF TLV: blocks 0 to 2 (CRC, info, AIDs of sectors 17
	 * to 39) and the MAD sector trailer.
	 */
	public static byte[] getMAD2SectorContentFor4k(byte[] ndef, boolean writable) throws MAD1Exception {
		return madSector(Math.max(sectorsFor4k(ndef) - 15, 0), 24, GPB_MAD2, writable);
	}

	/** NFC sectors a 4K needs: 30 of 48 bytes, then 16-block ones of 240. */
	private static int sectorsFor4k(byte[] ndef) throws MAD1Exception {
		int sectors = ndef.length <= 1440 ? (ndef.length + 47) / 48 : 30 + (ndef.length - 1440 + 239) / 240;
		if (sectors > 38) {
			throw new MAD1Exception("NDEF of " + ndef.length + " bytes does not fit a MIFARE Classic 4K");
		}
		return sectors;
	}

	/**
	 * The MAD blocks (a 2-byte entry for CRC and info, then one AID a sector) and the sector trailer, for count NFC sectors.
	 */
	private static byte[] madSector(int count, int entries, byte gpb, boolean writable) {
		byte[] content = new byte[entries * 2 + 16];
		content[1] = INFO_BYTE;
		for (int i = 0; i < count; i++) {
			System.arraycopy(NFC_AID, 0, content, 2 + 2 * i, 2);
		}
		content[0] = crc(content, 1, entries * 2 - 1);
		int trailer = entries * 2;
		System.arraycopy(MifareTagConnection.PUBLIC_KEY_A_MAD_SECTOR.getKey(), 0, content, trailer, 6);
		System.arraycopy(writable ? MifareTagConnection.ACCESS_BITS_MAD_SECTOR : ACCESS_BITS_READ_ONLY, 0, content,
				trailer + 6, 3);
		content[trailer + 9] = gpb;
		System.arraycopy(MifareTagConnection.PUBLIC_KEY_B_MAD_SECTOR.getKey(), 0, content, trailer + 10, 6);
		return content;
	}

	/** MAD CRC-8: polynomial 1D, preset C7. */
	private static byte crc(byte[] data, int offset, int length) {
		int crc = 0xC7;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
			}
		}
		return (byte) crc;
	}
}
