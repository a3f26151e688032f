package com.jallevia.nfc.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.connection.exception.T4TConnectionException;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type4Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.utils.Hex;

import java.util.Arrays;

import org.junit.Test;

import standin.StandInReader;

public class Type4TagTest {
	private static final int ALL = Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA;

	private static T4TConnectionImpl connect(String card) throws Exception {
		ITagConnection connection = StandInCards.connect(card);
		assertTrue(connection instanceof T4TConnectionImpl);
		return (T4TConnectionImpl) connection;
	}

	@Test
	public void readsTheCcFileAndTheNdefFile() throws Exception {
		Type4Tag tag = (Type4Tag) connect("type4.card").GetTag(ALL);
		CapabilityContainerType4 cc = tag.GetCapabilityContainerType4();
		assertEquals("E104", Hex.toHexString(cc.getNdefFID()));
		assertEquals("003B", Hex.toHexString(cc.getnMaxRead()));
		assertEquals("0034", Hex.toHexString(cc.getnMaxWrite()));
		assertEquals(256, cc.getNdefMaxSizeToInt());
		assertEquals("000F20003B00340406E10401000000", Hex.toHexString(Arrays.copyOf(cc.getBytes(), 15)));
		assertEquals(76, tag.GetNdefSize());
		assertEquals(2, tag.GetRecords().size());
		assertArrayEquals("\u0002enHello from a Type 4 tag on the stand-in reader".getBytes(),
				tag.GetRecords().get(1).getPayload());
	}

	@Test
	public void writesAMessageLongerThanMlcThatReadsBack() throws Exception {
		Type4Tag tag = (Type4Tag) connect("type4.card").GetTag(ALL);
		byte[] message = Hex.hexStringToBytes("D1013D5402656E" + Hex.toHexString(
				"A message longer than MLc, written in several UPDATE BINARY".getBytes()));
		tag.SetNdef(message);
		assertTrue(tag.IsWritable());
		tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
		assertArrayEquals(message, tag.GetConnection().GetTag(ALL).GetNdef());
		tag.SetNdef(new byte[255]); // 257 bytes with NLEN, past the 256 of the CC
		assertFalse(tag.IsWritable());
	}

	@Test
	public void formatNdefLeavesNlenAndAnEmptyRecord() throws Exception {
		T4TConnectionImpl connection = connect("type4.card");
		connection.FormatNdef();
		connection.SelectFile(new byte[] { (byte) 0xE1, 0x04 });
		assertEquals("0003D00000", Hex.toHexString(connection.ReadBinary(0, 0, 5)));
	}

	@Test
	public void formatsABlankDesfireWithACcAndAnEmptyNdefFile() throws Exception {
		T4TConnectionImpl connection = connect("desfire-blank.card");
		Tag blank = connection.GetTag(ALL);
		blank.SetNdef(new byte[] { (byte) 0xD0, 0x00, 0x00 });
		assertThrows(ConnectionException.class, () -> blank.Update(Tag.UPDATE_TAG_LEVEL_NDEF)); // no CC file yet
		blank.Format();
		Type4Tag tag = (Type4Tag) connection.GetTag(ALL);
		assertEquals("E104", Hex.toHexString(tag.GetCapabilityContainerType4().getNdefFID()));
		assertEquals(0x0EDE, tag.GetCapabilityContainerType4().getNdefMaxSizeToInt());
		// the empty record that Format writes through WriteFileByDesfire, as FormatNdef leaves it
		assertEquals(3, tag.GetNdefSize());
		assertEquals("D00000", Hex.toHexString(tag.GetNdef()));
		// the NDEF file: standard, plain, free access, 4096 bytes (storage size 18 of GetVersion)
		assertEquals("0000EEEE001000", Hex.toHexString(connection.GetFileSetting(2)));
	}

	@Test
	public void authenticatesWithAFreshChallengeAndFailsWhenTheCardRefuses() throws Exception {
		T4TConnectionImpl connection = connect("desfire-blank.card");
		connection.authenticate();
		byte[] first = StandInReader.INSTANCE.card().readerChallenge();
		connection.authenticate();
		assertFalse(Arrays.equals(first, StandInReader.INSTANCE.card().readerChallenge()));
		StandInReader.INSTANCE.refuse("FE61FEFE11AF", 1); // step 2
		assertTrue(assertThrows(T4TConnectionException.class, connection::authenticate).getMessage().contains("019000"));
	}

	@Test
	public void formatStepsFailWhenTheCardRefusesOne() throws Exception {
		T4TConnectionImpl blank = connect("desfire-blank.card");
		StandInReader.INSTANCE.refuse("FE61FEFE0FCA", 1); // create application
		assertEquals("019000", assertThrows(T4TConnectionException.class, () -> blank.formatCC(6)).getMessage());
		T4TConnectionImpl connection = connect("type4.card");
		StandInReader.INSTANCE.refuse("FE61FEFE173D", 1); // write the CC file
		assertEquals("019000", assertThrows(T4TConnectionException.class, () -> connection.formatCC(6)).getMessage());
		StandInReader.INSTANCE.refuse("FE61FEFE0ACD02", 1); // create the NDEF file
		assertEquals("019000", assertThrows(T4TConnectionException.class, () -> connection.formatNdef(6)).getMessage());
	}

	@Test
	public void getFileSettingFailsForAMissingFile() throws Exception {
		T4TConnectionImpl connection = connect("type4.card");
		assertEquals("0000EEEE000100", Hex.toHexString(connection.GetFileSetting(2)));
		try {
			connection.GetFileSetting(7);
			fail("settings of a missing file");
		} catch (T4TConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("00F09000"));
		}
	}

	@Test
	public void writesTheCcFileAndSelectsOnlyFilesThatExist() throws Exception {
		T4TConnectionImpl connection = connect("type4.card");
		connection.SelectApplication();
		connection.WriteCCFile(Hex.hexStringToBytes("000F20002000200406E10401000000"));
		Type4Tag tag = (Type4Tag) connection.GetTag(ALL);
		assertEquals("0020", Hex.toHexString(tag.GetCapabilityContainerType4().getnMaxRead()));
		assertEquals(2, tag.GetRecords().size());
		assertEquals("9000", Hex.toHexString(connection.SelectFile(new byte[] { (byte) 0xE1, 0x04 })));
		try {
			connection.SelectFile(new byte[] { (byte) 0xE1, 0x05 });
			fail("selected a missing file");
		} catch (T4TConnectionException e) {
			assertEquals("6A82", e.getMessage());
		}
	}
}
