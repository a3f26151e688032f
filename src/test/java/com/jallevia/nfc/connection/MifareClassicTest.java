package com.jallevia.nfc.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.connection.exception.MifareConnectionException;
import com.jallevia.nfc.connection.mifare.Block;
import com.jallevia.nfc.connection.mifare.MifareKey;
import com.jallevia.nfc.connection.mifare.MifareTagConnection;
import com.jallevia.nfc.connection.mifare.internal.MifareTagConnectionImpl;
import com.jallevia.nfc.connection.mifare.internal._MifareTagConnectionImpl;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.tag.MifareClassic;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.utils.Hex;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class MifareClassicTest {
	private static final int ALL = Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA;

	private static MifareClassic read(String card) throws Exception {
		ITagConnection connection = StandInCards.connect(card);
		assertTrue(connection instanceof MifareTagConnectionImpl);
		return (MifareClassic) connection.GetTag(ALL);
	}

	/**
	 * Builds one NDEF record: header C1 with a 4-byte payload length, type T, then textLength
	 * bytes of 'm', so the message is 7 + textLength bytes long.
	 */
	private static byte[] message(int textLength) {
		byte[] text = new byte[textLength];
		Arrays.fill(text, (byte) 'm');
		return Hex.hexStringToBytes(String.format("C101%08X54", textLength) + Hex.toHexString(text));
	}

	@Test
	public void readsTheMadAndTheMessageOfA1k() throws Exception {
		MifareClassic tag = read("mifare1k.card");
		assertEquals(MifareClassic.MIFARE_CLASSIC_1k, tag.GetType());
		assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2)), new TreeSet<Integer>(tag.GetMAD1().getNfcSector().keySet()));
		assertEquals(85, tag.GetNdefSize());
		assertEquals(2, tag.GetRecords().size());
		assertEquals(2 * 48 - 4, tag.GetMaxSize());
	}

	@Test
	public void readsAndWritesA4kMessagePastMad2() throws Exception {
		MifareClassic tag = read("mifare4k.card");
		assertEquals(MifareClassic.MIFARE_CLASSIC_4k, tag.GetType());
		assertTrue(tag.GetMAD1().getNfcSector().containsKey(18));
		assertEquals(802, tag.GetNdefSize());
		assertEquals(795, tag.GetRecords().get(0).getPayload().length);
		// The 1507-byte message makes a TLV of 4 + 1507 + 1 = 1512 bytes, past the 1440 bytes of
		// the 30 three-block sectors, so sectorsFor4k counts 30 + 1 sectors; with sector 16 kept
		// for MAD2, the last one is sector 32.
		byte[] message = message(1500); // past the 30 small sectors, into sector 32
		tag.SetNdef(message);
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		assertArrayEquals(message, tag.GetConnection().GetTag(ALL).GetNdef());
	}

	@Test
	public void writesAMadAndAMessageOnAFreshCardTwice() throws Exception {
		MifareClassic tag = read("mifare1k-fresh.card");
		assertNull(tag.GetMAD1());
		byte[] first = message(60);
		tag.SetNdef(first);
		// The 67-byte message makes a 70-byte TLV, so getMAD1SectorContent needs (70 + 47) / 48 =
		// 2 NFC sectors; bytes 16 to 64 are blocks 1 to 3 of sector 0.
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		// MAD1: CRC, info byte, AID 03E1 for sectors 1 and 2; MAD sector trailer
		assertEquals("F30103E103E1" + "00".repeat(26) + "A0A1A2A3A4A5787788C1B0B1B2B3B4B5",
				Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 16, 64)));
		// Reads the card again, so the second write starts from what the first one left.
		MifareClassic written = (MifareClassic) tag.GetConnection().GetTag(ALL);
		assertArrayEquals(first, written.GetNdef());
		byte[] second = message(20);
		written.SetNdef(second);
		written.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		assertArrayEquals(second, tag.GetConnection().GetTag(ALL).GetNdef());
	}

	@Test
	public void formatLeavesAnNdefTlvOfOneNullByte() throws Exception {
		MifareClassic tag = read("mifare1k.card");
		tag.Format();
		// Byte 64 is block 4, the first data block of sector 1.
		assertEquals("030100FE", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 64, 68)));
		assertArrayEquals(new byte[1], tag.GetConnection().GetTag(ALL).GetNdef());
	}

	@Test
	public void readsAndWritesABlockOnlyWithItsSectorsKey() throws Exception {
		MifareTagConnection connection = (MifareTagConnection) StandInCards.connect("mifare1k.card");
		// The write uses the default keys, while the read passes with the public NFC key A and
		// fails with default key A, with this exact message.
		MifareKey[] nfcKeyB = { MifareTagConnection.DEFAULT_KEY_A, MifareTagConnection.DEFAULT_KEY_B };
		connection.WriteBlock(2, new Block(1, Hex.hexStringToBytes("00112233445566778899AABBCCDDEEFF")), nfcKeyB);
		Block block = connection.ReadBlock(2, 1, new MifareKey[] { MifareTagConnection.PUBLIC_KEY_A_NFC_SECTOR });
		assertEquals("00112233445566778899AABBCCDDEEFF", Hex.toHexString(block.getBlockData()));
		try {
			connection.ReadBlock(2, 1, new MifareKey[] { MifareTagConnection.DEFAULT_KEY_A });
			fail("read with a wrong key");
		} catch (MifareConnectionException e) {
			assertEquals("Reading BLOCK 1 failed! ", e.getMessage());
		}
	}

	/** Both implementations, on the card on the reader. */
	private static Tag[] readBoth() throws Exception {
		ITagConnection connection = NFCReaderFactory.getInstance().getHandler(StandInCards.READER).getTagConnection();
		return new Tag[] { connection.GetTag(ALL),
				new _MifareTagConnectionImpl(new JalleviaReader(StandInCards.READER)).GetTag(ALL) };
	}

	@Test
	public void readsOnlyTheNfcSectorsTheMadListsOfA1k() throws Exception {
		StandInCards.connect("mifare1k.card");
		byte[] memory = StandInCards.memory();
		// the message moves from sectors 1 and 2 to sectors 1 and 3; sector 2 gets the transport keys
		System.arraycopy(memory, 128, memory, 192, 64);
		// Bytes 304 to 320 are the trailer of sector 4, and 176 to 192 the trailer of sector 2.
		System.arraycopy(memory, 304, memory, 176, 16);
		// The MAD entries start at byte 18 for sector 1, so bytes 20 to 24 hold those of sectors 2
		// and 3.
		System.arraycopy(Hex.hexStringToBytes("000003E1"), 0, memory, 20, 4);
		for (Tag tag : readBoth()) {
			assertEquals(2, tag.GetRecords().size());
		}
		// Clears the entries of sectors 1 to 15.
		Arrays.fill(memory, 18, 48, (byte) 0); // a MAD with no NFC sector
		for (Tag tag : readBoth()) {
			assertNull(tag.GetNdef());
		}
	}

	@Test
	public void readsA4kMessageFromASmallAndALargeSector() throws Exception {
		StandInCards.connect("mifare4k.card");
		byte[] memory = StandInCards.memory();
		// MAD1 lists sector 1 alone, MAD2 sector 32 alone (16 blocks, from block 128)
		Arrays.fill(memory, 20, 48, (byte) 0);
		// Sector 16 starts at byte 1024, and its entries start at 1026 for sector 17, so byte 1056
		// is the entry of sector 32.
		Arrays.fill(memory, 1026, 1056, (byte) 0);
		System.arraycopy(Hex.hexStringToBytes("03E1"), 0, memory, 1056, 2);
		// Copies the trailer of sector 1 (block 7) to that of sector 32, whose 16 blocks run from
		// byte 2048 to its trailer at 2288.
		System.arraycopy(memory, 112, memory, 2288, 16);
		byte[] message = message(90);
		byte[] tlv = Hex.hexStringToBytes("03" + String.format("%02X", message.length) + Hex.toHexString(message) + "FE");
		// The 97-byte message makes a 100-byte TLV: 48 bytes fill sector 1's three data blocks and
		// the other 52 go into sector 32.
		System.arraycopy(tlv, 0, memory, 64, 48);
		System.arraycopy(tlv, 48, memory, 2048, tlv.length - 48);
		assertArrayEquals(message, NFCReaderFactory.getInstance().getHandler(StandInCards.READER).getTagConnection()
				.GetTag(ALL).GetNdef());
	}

	@Test
	public void theSecondImplementationReadsThe1kMessageToo() throws Exception {
		StandInCards.connect("mifare1k.card");
		Tag tag = new _MifareTagConnectionImpl(new JalleviaReader(StandInCards.READER)).GetTag(ALL);
		assertEquals(85, tag.GetNdefSize());
		assertEquals(2, tag.GetRecords().size());
	}
}
