package com.jallevia.nfc.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type2Tag;
import com.jallevia.utils.Hex;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class Type2TagTest {
	private static final int ALL = Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA;

	private static Type2Tag read(String card) throws Exception {
		return (Type2Tag) StandInCards.connect(card).GetTag(ALL);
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
	public void updatesTheLockBytes() throws Exception {
		Type2Tag tag = read("ntag203.card");
		tag.SetUid3(Hex.hexStringToBytes("0048F00F"));
		tag.Update(Tag.UPDATE_TAG_LEVEL_LOCK);
		// page 2: BCC1 and the internal byte stay, the lock bytes are written
		assertEquals("0448F00F", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 8, 12)));
	}
}
