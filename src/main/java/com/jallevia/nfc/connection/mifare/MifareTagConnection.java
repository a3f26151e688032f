/*
 * MIFARE Classic access on top of a tag connection: sector and block reads and writes, each given
 * keys to try for authentication. It also holds the shared key and access-bit constants. MAD1
 * copies the MAD-sector keys and access bits from here into the sector trailers it builds.
 */
package com.jallevia.nfc.connection.mifare;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.exception.MifareConnectionException;

import java.util.Vector;

public interface MifareTagConnection extends ITagConnection {

	public static final MifareKey DEFAULT_KEY_A = new MifareKey(MifareKey.KEY_A,
			new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
	/**
	 * Key B reuses key A's byte array, because MifareKey keeps the array it is given. Changing one
	 * array would change both keys.
	 */
	public static final MifareKey DEFAULT_KEY_B = new MifareKey(MifareKey.KEY_B, DEFAULT_KEY_A.getKey());
	public static final MifareKey PUBLIC_KEY_A_MAD_SECTOR = new MifareKey(MifareKey.KEY_A,
			new byte[] { (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5 });
	public static final MifareKey PUBLIC_KEY_B_MAD_SECTOR = new MifareKey(MifareKey.KEY_B,
			new byte[] { (byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5 });
	public static final MifareKey PUBLIC_KEY_A_NFC_SECTOR = new MifareKey(MifareKey.KEY_A,
			new byte[] { (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7 });
	/**
	 * Shares key A's byte array, so the NFC-sector keys A and B are the same six bytes.
	 */
	public static final MifareKey PUBLIC_KEY_B_NFC_SECTOR = new MifareKey(MifareKey.KEY_B,
			PUBLIC_KEY_A_NFC_SECTOR.getKey());
	/** Key B of the NFC sectors this library writes (NdefUtil.TRAILER_CONTENT_UNLOAKED). */
	public static final MifareKey SECRET_KEY_B = new MifareKey(MifareKey.KEY_B, DEFAULT_KEY_A.getKey());

	/**
	 * MAD1 copies these into trailer bytes 6 to 8 when writable is true, and uses its own
	 * read-only bits otherwise.
	 */
	public static final byte[] ACCESS_BITS_MAD_SECTOR = { 0x78, 0x77, (byte) 0x88 };

	Sector ReadSector(int sectorNumber, MifareKey[] authKeysToTry)
			throws MifareConnectionException, MifareAuthenticationException;

	void WriteSector(Sector sector, MifareKey[] authKeysToTry)
			throws MifareConnectionException, MifareAuthenticationException;

	Block ReadBlock(int sectorNumber, int blockNumber, MifareKey[] authKeysToTry)
			throws MifareConnectionException, MifareAuthenticationException;

	void WriteBlock(int sectorNumber, Block block, MifareKey[] authKeysToTry)
			throws MifareConnectionException, MifareAuthenticationException;

	/**
	 * Unlike the other reads and writes, this one declares only MifareConnectionException.
	 */
	Vector<Sector> ReadSectors(int startSectorIndex, int endSectorIndex, MifareKey[] authKeysToTry)
			throws MifareConnectionException;

	void WriteSectors(Sector[] sectors, MifareKey[] authKeysToTry)
			throws MifareConnectionException, MifareAuthenticationException;
}
