/*
 * Holder for one NDEF record's TNF, type, id and payload. The arrays are stored as passed.
 */
package com.jallevia.nfc.ndef.records;

/**
 * One NDEF record: its TNF, type, id and payload.
 */
public class Record {
	private byte tnf;
	private byte[] type;
	private byte[] id;
	private byte[] payload;

	/**
	 * Leaves TNF at 0 and all three arrays null.
	 */
	public Record() {
	}

	public Record(byte tnf, byte[] type, byte[] id, byte[] payload) {
		this.tnf = tnf;
		this.type = type;
		this.id = id;
		this.payload = payload;
	}

	public byte getTnf() {
		return tnf;
	}

	public byte[] getType() {
		return type;
	}

	public byte[] getId() {
		return id;
	}

	public byte[] getPayload() {
		return payload;
	}
}
