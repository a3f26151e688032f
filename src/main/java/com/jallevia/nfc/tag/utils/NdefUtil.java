package com.jallevia.nfc.tag.utils;

import com.jallevia.nfc.tag.Tag;

import java.util.Arrays;

public class NdefUtil {

	/**
	 * Sector trailer of an NFC sector: public key A, access bits 7F 07 88, GPB 40,
	 * key B left at the transport key, so that the sector can be written again.
	 */
	public static final byte[] TRAILER_CONTENT_UNLOAKED = { (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7,
			(byte) 0xD3, (byte) 0xF7, 0x7F, 0x07, (byte) 0x88, 0x40, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	/**
	 * Length of the NDEF TLV (03) in the data area, or -1 when there is none.
	 */
	public static int analysisNdefSize(byte[] data) {
		// A negative offset means no NDEF TLV was found, so the length is never read.
		int offset = findNdefTlv(data);
		return offset < 0 ? -1 : tlvLength(data, offset);
	}

	/**
	 * Value of the NDEF TLV (03) in the data area, or null when there is none.
	 */
	public static byte[] analysisNdefTlv(byte[] data) {
		int offset = findNdefTlv(data);
		if (offset < 0) {
			return null;
		}
		int length = tlvLength(data, offset);
		int start = valueStart(data, offset);
		// Returns null when the value would run past the end of the data, for example when the TLV
		// is cut off.
		return length < 0 || start + length > data.length ? null : Arrays.copyOfRange(data, start, start + length);
	}

	/**
	 * The bytes to write: TLV 03 L V FE for Type 1, Type 2 and MIFARE Classic, NLEN +
	 * message for Type 4 (10).
	 */
	public static byte[] attachPadding(byte[] ndef, int tagType) {
		int length = ndef.length;
		if (tagType == Tag.NFC_FORUM_TYPE_4) {
			byte[] file = new byte[2 + length];
			file[0] = (byte) (length >> 8);
			file[1] = (byte) length;
			System.arraycopy(ndef, 0, file, 2, length);
			return file;
		}
		// A length byte of FF marks the three-byte form, so a 255-byte message already needs it. A
		// 300-byte message becomes 03 FF 01 2C, then the message, then FE: 305 bytes.
		int header = length < 0xFF ? 2 : 4;
		byte[] tlv = new byte[header + length + 1];
		tlv[0] = 0x03;
		if (header == 2) {
			tlv[1] = (byte) length;
		} else {
			tlv[1] = (byte) 0xFF;
			tlv[2] = (byte) (length >> 8);
			tlv[3] = (byte) length;
		}
		System.arraycopy(ndef, 0, tlv, header, length);
		tlv[tlv.length - 1] = (byte) 0xFE;
		return tlv;
	}

	/**
	 * Offset of the NDEF TLV, stepping over NULL, lock, memory and proprietary TLVs.
	 */
	private static int findNdefTlv(byte[] data) {
		int offset = 0;
		// The bound keeps the length byte after each tag inside the array; a lone final byte ends
		// the search.
		while (data != null && offset + 1 < data.length) {
			switch (data[offset]) {
			case 0x00:
				offset++;
				break;
			case 0x01:
			case 0x02:
			case (byte) 0xFD:
				// Skips the whole TLV, header and value, to reach the next tag.
				offset = valueStart(data, offset) + tlvLength(data, offset);
				break;
			case 0x03:
				return offset;
			default:
				// Any other tag, including the terminator FE, ends the search with no NDEF TLV.
				return -1;
			}
		}
		return -1;
	}

	/** Offset of a TLV's value: after T and L, L being 1 byte or FF + 2 bytes. */
	private static int valueStart(byte[] data, int offset) {
		return offset + (data[offset + 1] == (byte) 0xFF ? 4 : 2);
	}

	private static int tlvLength(byte[] data, int offset) {
		if (data[offset + 1] != (byte) 0xFF) {
			return data[offset + 1] & 0xFF;
		}
		// The three-byte form needs offsets +2 and +3; -1 when they are cut off.
		if (offset + 3 >= data.length) {
			return -1;
		}
		return ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}
}
