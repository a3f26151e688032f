package com.jallevia.nfc.ndef;

import com.jallevia.nfc.ndef.records.Record;

import java.util.ArrayList;

/**
 * A decoded NDEF message: its records in order.
 */
public class NdefMessage {
	private final ArrayList<Record> records;

	public NdefMessage(ArrayList<Record> records) {
		this.records = records;
	}

	public ArrayList<Record> getRecords() {
		return records;
	}
}
