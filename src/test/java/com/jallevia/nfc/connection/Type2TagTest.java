package com.jallevia.nfc.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.connection.internal.T2TConnectionImpl;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type2Tag;
import com.jallevia.utils.Hex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import standin.StandInReader;

public class Type2TagTest {
	private static final int ALL = Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA;

	private static final String SELECT_SECTOR_1 = "FE9EFEFE03200201";

	private static Type2Tag read(String card) throws Exception {
		return (Type2Tag) StandInCards.connect(card).GetTag(ALL);
	}

	/** A Type 2 tag of two sectors (2048 bytes) whose NDEF TLV (3-byte length) holds this message. */
	private static T2TConnectionImpl connectTwoSectors(byte[] message) throws Exception {
		Path card = Files.createTempFile("sectors", ".card");
		Files.write(card, ("family F0\nuid 04A1B2C3D4E5F6\nkind 31\nsize 2048\nmem 0 04A1B2C3\nmem 12 E110FE00\n"
				+ "mem 16 03FF" + String.format("%04X", message.length) + Hex.toHexString(message) + "FE\n").getBytes());
		StandInReader.INSTANCE.insert(card);
		return (T2TConnectionImpl) NFCReaderFactory.getInstance().getHandler(StandInCards.READER).getTagConnection();
	}

	@Test
	public void tellsTheKindOfTag() throws Exception {
		assertEquals(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT, read("ultralight.card").GetType());
		assertEquals(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C, read("ultralight-c.card").GetType());
		assertEquals(Type2Tag.NXP_TYPE_NTAG_203, read("ntag203.card").GetType());
	}

	@Test
	public void readsTheCcAndAMessageLongerThanOneRead() throws Exception {
		Type2Tag tag = read("ntag203.card");
		assertEquals("04A1B2C3D4E5F6", Hex.toHexString(tag.GetCardUid()));
		assertEquals((byte) 0xE1, tag.GetCapabilityContainer().getNdefMagicNumber());
		assertEquals(144, tag.GetCapabilityContainer().getPhysicalTagMemorySize(Tag.NFC_FORUM_TYPE_2));
		assertEquals(33, tag.GetNdefSize());
		ArrayList<Record> records = tag.GetRecords();
		assertEquals(2, records.size());
		assertArrayEquals("\u0002enHello NFC".getBytes(), records.get(1).getPayload());
	}

	@Test
	public void writesAMessageThatReadsBack() throws Exception {
		Type2Tag tag = read("ntag203.card");
		byte[] message = Hex.hexStringToBytes("D1011C5402656E41206E6577206D6573736167652066726F6D20746865207465737473");
		tag.SetNdef(message);
		assertTrue(tag.IsWritable());
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		Type2Tag again = (Type2Tag) tag.GetConnection().GetTag(ALL);
		assertArrayEquals(message, again.GetNdef());
		assertEquals(1, again.GetRecords().size());
	}

	@Test
	public void formatLeavesAnEmptyNdefTlv() throws Exception {
		Type2Tag tag = read("ultralight-c.card");
		tag.Format();
		assertEquals("E1101200" + "0300FE00", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 12, 20)));
		Tag again = tag.GetConnection().GetTag(ALL);
		assertEquals(0, again.GetNdef().length);
		assertTrue(again.GetRecords().get(0) instanceof UnknownRecord);
	}

	@Test
	public void formatsATagReadWithoutItsCc() throws Exception {
		Type2Tag tag = (Type2Tag) StandInCards.connect("ultralight-c.card").GetTag(Tag.GET_TAG_LEVEL_NDEF_DATA);
		tag.Format();
		assertEquals("E1101200" + "0300FE00", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 12, 20)));
	}

	@Test
	public void readsAMessageIntoSector1ThenSector0Again() throws Exception {
		byte[] message = new byte[1100]; // from page 4 past page 255
		Arrays.fill(message, (byte) 'n');
		T2TConnectionImpl connection = connectTwoSectors(message);
		StandInReader.INSTANCE.refuse(SELECT_SECTOR_1, 1);
		assertArrayEquals(message, connection.ReadNdef());
		assertEquals("04A1B2C3", Hex.toHexString(Arrays.copyOf(connection.READ(0), 4)));
	}

	@Test
	public void writesABlockOfSector1ThenReadsSector0() throws Exception {
		T2TConnectionImpl connection = connectTwoSectors(new byte[0]);
		StandInReader.INSTANCE.refuse(SELECT_SECTOR_1, 1);
		connection.WRITE(Hex.hexStringToBytes("CAFEBABE"), 300);
		assertEquals("CAFEBABE", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 1200, 1204)));
		assertEquals("00000000", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 176, 180)));
		assertEquals("04A1B2C3", Hex.toHexString(Arrays.copyOf(connection.READ(0), 4)));
	}

	@Test
	public void updatesTheLockBytes() throws Exception {
		Type2Tag tag = read("ntag203.card");
		tag.SetUid3(Hex.hexStringToBytes("0048F00F"));
		tag.Update(Tag.UPDATE_TAG_LEVEL_LOCK);
		// page 2: BCC1 and the internal byte stay, the lock bytes are written
		assertEquals("0448F00F", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 8, 12)));
	}
}
