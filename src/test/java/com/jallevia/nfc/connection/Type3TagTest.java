package com.jallevia.nfc.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.connection.internal.T3TConnectionImpl;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type3Tag;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.utils.Hex;

import org.junit.Test;

public class Type3TagTest {
	private static final int ALL = Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA;

	private static Type3Tag read() throws Exception {
		ITagConnection connection = StandInCards.connect("felica.card");
		assertTrue(connection instanceof T3TConnectionImpl);
		return (Type3Tag) connection.GetTag(ALL);
	}

	@Test
	public void readsTheAttributeBlockAndAMessageOverSeveralBlocks() throws Exception {
		Type3Tag tag = read();
		AttributeInformation aib = tag.GetAttributeInformation();
		assertEquals(13 * 16, aib.getNdefMaxSize());
		assertEquals(43, aib.getNdefSize());
		assertTrue(aib.isCheckSum());
		assertEquals(2, tag.GetRecords().size());
		assertArrayEquals("\u0002enHello FeliCa".getBytes(), tag.GetRecords().get(1).getPayload());
	}

	@Test
	public void writesAMessageAndItsLengthAndChecksum() throws Exception {
		Type3Tag tag = read();
		byte[] message = Hex.hexStringToBytes("D1011C5402656E41206E6577206D65737361676520666F722074686520746167");
		tag.SetNdef(message);
		assertTrue(tag.IsWritable());
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		Type3Tag again = (Type3Tag) tag.GetConnection().GetTag(ALL);
		assertArrayEquals(message, again.GetNdef());
		assertEquals(message.length, again.GetAttributeInformation().getNdefSize());
		assertTrue(again.GetAttributeInformation().isCheckSum());
		again.SetNdef(new byte[13 * 16 + 1]);
		assertFalse(again.IsWritable());
	}

	@Test
	public void formatLeavesNoMessage() throws Exception {
		Type3Tag tag = read();
		tag.Format();
		Type3Tag again = (Type3Tag) tag.GetConnection().GetTag(ALL);
		assertEquals(0, again.GetNdefSize());
		assertTrue(again.GetAttributeInformation().isCheckSum());
		assertNull(again.GetNdef());
	}

	@Test
	public void givesNoMessageWhenLnExceedsTheCapacity() throws Exception {
		ITagConnection connection = StandInCards.connect("felica.card");
		StandInCards.memory()[12] = 0x01; // Ln = 0x00012B, past Nmaxb * 16 = 208
		Tag tag = connection.GetTag(ALL);
		assertEquals(0x12B, tag.GetNdefSize());
		assertNull(tag.GetNdef());
	}
}
