/*
 * Turns raw NDEF message bytes into records. Each record's header, lengths, type, id and payload
 * are read in turn from a ByteBuffer until a header carries ME. Chunked payloads are merged, and
 * running short of bytes becomes IllegalArgumentException.
 */
package com.jallevia.nfc.ndef;

import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.p2p.llcp.ILLCPConstants;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class NdefMessageDecoder {
	private static final Logger LOGGER = Logger.getLogger(NdefMessageDecoder.class);

	/**
	 * Decodes the records of an NDEF message, up to the one flagged ME; the payloads of
	 * chunked records (CF) are joined into the first chunk.
	 * 
	 * @throws IllegalArgumentException when the message is truncated
	 */
	public NdefMessage decode(byte[] ndef) {
		ByteBuffer buffer = ByteBuffer.wrap(ndef);
		ArrayList<Record> records = new ArrayList<Record>();
		Record chunked = null;
		try {
			byte header;
			do {
				header = buffer.get();
				int typeLength = buffer.get() & 0xFF;
				// With SR set, the length is one byte. Otherwise it is four big-endian bytes
				// masked to unsigned, so FF FF FF FF gives 4294967295 rather than -1.
				long payloadLength = (header & ILLCPConstants.NDEF_SR) != 0 ? buffer.get() & 0xFF
						: buffer.getInt() & 0xFFFFFFFFL;
				int idLength = (header & ILLCPConstants.NDEF_IL) != 0 ? buffer.get() & 0xFF : 0;
				// Compared with all remaining bytes, including type and id, which also keeps the
				// int cast below in range. If type or id then leave too little room, take
				// underflows and is reported as truncation.
				if (payloadLength > buffer.remaining()) {
					throw new IllegalArgumentException("NDEF record payload past the message end");
				}
				byte[] type = take(buffer, typeLength);
				byte[] id = take(buffer, idLength);
				byte[] payload = take(buffer, (int) payloadLength);
				// A fresh record takes its TNF from the low header bits. Later chunks lose their
				// own type and id, and their payload is appended in place of the last list entry.
				// For example, chunks of 3 and 2 bytes give one 5-byte record.
				if (chunked == null) {
					chunked = new Record((byte) (header & ILLCPConstants.NDEF_TNF), type, id, payload);
					records.add(chunked);
				} else {
					byte[] joined = new byte[chunked.getPayload().length + payload.length];
					System.arraycopy(chunked.getPayload(), 0, joined, 0, chunked.getPayload().length);
					System.arraycopy(payload, 0, joined, chunked.getPayload().length, payload.length);
					chunked = new Record(chunked.getTnf(), chunked.getType(), chunked.getId(), joined);
					records.set(records.size() - 1, chunked);
				}
				// Tested after merging, so the final chunk (CF clear) is still appended before the
				// chain closes.
				if ((header & ILLCPConstants.NDEF_CF) == 0) {
					chunked = null;
				}
			} while ((header & ILLCPConstants.NDEF_ME) == 0);
		} catch (BufferUnderflowException e) {
			throw new IllegalArgumentException("NDEF message truncated", e);
		}
		LOGGER.debug("Records: " + records.size());
		return new NdefMessage(records);
	}

	/**
	 * Returns a new list, so changes to it leave the message's list unchanged.
	 */
	public ArrayList<Record> decodeToRecords(NdefMessage ndefMessage) {
		return new ArrayList<Record>(ndefMessage.getRecords());
	}

	private static byte[] take(ByteBuffer buffer, int length) {
		byte[] data = new byte[length];
		buffer.get(data);
		return data;
	}
}
