/*
 * Feeds NDEF messages into an empty Type2Tag and checks how GetRecords splits them into records.
 * The cases include a long record with an ID and messages that are cut short or empty.
 */
package com.jallevia.nfc.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.utils.Hex;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TagRecordsTest {

	private static ArrayList<Record> records(String ndef) {
		Type2Tag tag = new Type2Tag();
		tag.SetNdef(Hex.hexStringToBytes(ndef));
		return tag.GetRecords();
	}

	@Test
	public void decodesEachRecordOfAMessage() {
		// URI record "jallevia.com" (MB), then text record "hi" (ME)
		ArrayList<Record> records = records("91010D55026A616C6C657669612E636F6D" + "5101055402656E6869");
		assertEquals(2, records.size());
		// Header 91 sets MB, SR and TNF 1; type length 01 and payload length 0D give type U and a
		// 13-byte payload.
		assertEquals(1, records.get(0).getTnf());
		assertArrayEquals("U".getBytes(), records.get(0).getType());
		assertArrayEquals(Hex.hexStringToBytes("026A616C6C657669612E636F6D"), records.get(0).getPayload());
		assertArrayEquals("T".getBytes(), records.get(1).getType());
		assertArrayEquals(Hex.hexStringToBytes("02656E6869"), records.get(1).getPayload());
	}

	@Test
	public void decodesARecordWithAFourByteLengthAndAnId() {
		byte[] payload = new byte[300];
		Arrays.fill(payload, (byte) 0x41);
		// CA sets MB, ME, IL and TNF 2 with SR clear, so the payload length takes four bytes
		// (0000012C = 300). After it come ID length 02, the 10-byte type and the ID.
		ArrayList<Record> records = records("CA0A0000012C02" + Hex.toHexString("text/plain".getBytes()) + "4944"
				+ Hex.toHexString(payload));
		assertEquals(1, records.size());
		assertEquals(2, records.get(0).getTnf());
		assertArrayEquals("ID".getBytes(), records.get(0).getId());
		assertArrayEquals(payload, records.get(0).getPayload());
	}

	@Test
	public void givesAnUnknownRecordForATruncatedMessageOrNone() {
		// The header claims a 5-byte payload but only 3 bytes follow.
		assertTrue(records("D101055402656E").get(0) instanceof UnknownRecord);
		assertTrue(records("9101055402656E6869").get(0) instanceof UnknownRecord); // no ME
		// A tag with no message set still yields one record.
		assertTrue(new Type2Tag().GetRecords().get(0) instanceof UnknownRecord);
	}
}
