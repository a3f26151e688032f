package com.jallevia.nfc.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.connection.internal.T1TConnectionImpl;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type1Tag;
import com.jallevia.utils.Hex;

import java.util.Arrays;

import org.junit.Test;

public class Type1TagTest {
	private static final int ALL = Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA;

	private static Type1Tag read() throws Exception {
		ITagConnection connection = StandInCards.connect("topaz.card");
		assertTrue(connection instanceof T1TConnectionImpl);
		return (Type1Tag) connection.GetTag(ALL);
	}

	@Test
	public void readsTheLockBytesTheCcAndAMessageAfterALockControlTlv() throws Exception {
		Type1Tag tag = read();
		assertEquals(0x01, tag.GetLock0());
		assertEquals(0x60, tag.GetLock1());
		assertEquals((byte) 0xE1, tag.GetCapabilityContainer().getNdefMagicNumber());
		assertEquals(120, tag.GetCapabilityContainer().getPhysicalTagMemorySize(Tag.NFC_FORUM_TYPE_1));
		assertEquals(41, tag.GetNdefSize());
		assertEquals(2, tag.GetRecords().size());
		assertArrayEquals("\u0002enHello Topaz".getBytes(), tag.GetRecords().get(1).getPayload());
	}

	@Test
	public void writesAMessageThatReadsBack() throws Exception {
		Type1Tag tag = read();
		byte[] message = Hex.hexStringToBytes("D1011C5402656E41206E6577206D65737361676520666F722074686520746167");
		tag.SetNdef(message);
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		assertArrayEquals(message, tag.GetConnection().GetTag(ALL).GetNdef());
	}

	@Test
	public void formatLeavesNoMessage() throws Exception {
		Type1Tag tag = read();
		tag.Format();
		tag.Update(Tag.UPDATE_TAG_LEVEL_CC);
		assertEquals("E1100E000300FE00", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 8, 16)));
		Tag again = tag.GetConnection().GetTag(ALL);
		assertEquals(0, again.GetNdefSize());
		assertTrue(again.GetRecords().get(0) instanceof UnknownRecord);
	}

	@Test
	public void aTagMadeWithItsConnectionFormatsWithNoCcRead() throws Exception {
		Type1Tag read = (Type1Tag) StandInCards.connect("topaz.card").GetTag(Tag.GET_TAG_LEVEL_NDEF_DATA);
		Type1Tag tag = new Type1Tag(read.GetHr0(), read.GetHr1(), read.GetUid1(), read.GetUid2(), null, read.GetNdef(),
				(T1TConnection) read.GetConnection());
		tag.Format();
		assertEquals("E1100E000300FE00", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 8, 16)));
		assertEquals(0x0E, tag.GetCapabilityContainer().getPhysicalTagMemorySize());
	}

	@Test
	public void aMemorySizeByteOf80OrMoreCountsUnsigned() throws Exception {
		ITagConnection connection = StandInCards.connect("topaz.card");
		StandInCards.memory()[10] = (byte) 0xFF; // CC: (255 + 1) * 8 bytes
		Type1Tag tag = (Type1Tag) connection.GetTag(ALL);
		tag.SetNdef(new byte[200]);
		assertTrue(tag.IsWritable());
	}

	@Test
	public void updatesTheLockBytesInBlock14() throws Exception {
		Type1Tag tag = read();
		tag.SetLock0((byte) 0xFF);
		tag.SetLock1((byte) 0xFF);
		tag.Update(Tag.UPDATE_TAG_LEVEL_LOCK);
		assertEquals("FFFF00", Hex.toHexString(Arrays.copyOfRange(StandInCards.memory(), 112, 115)));
	}
}
