/*
 * Stand-in for the Jallevia reader: the card on it, read from a card file of stubs/cards,
 * answering the reader's commands from its memory, which writes change (in memory only).
 * Not a reader or a tag; see README.
 *
 * Card file lines ('#' starts a comment):
 *   family XX       first historical byte of the ATR (F1, F0, FC, 0A)
 *   uid XX..        the card's UID, after the family byte in the ATR
 *   kind XX         last historical byte (F0: 30 MIFARE 1K, 31 Type 2, 32 MIFARE 4K)
 *   size N          bytes of memory
 *   mem OFFSET XX.. bytes of memory from that (decimal) offset
 *   auth XX..       Ultralight C: its answer to the first authentication step
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public final class TagCard {
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] FAILED = { 0x6F, 0x00 };
	private static final byte[] UNKNOWN = { 0x6D, 0x00 };
	private static final byte[] VERSION = "DE-620 stand-in 1.0".getBytes();

	private byte family;
	private byte[] uid = new byte[0];
	private byte[] kind = new byte[0];
	private byte[] memory = new byte[0];
	private byte[] auth;

	TagCard(Path cardFile) throws IOException {
		for (String line : Files.readAllLines(cardFile)) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 2);
			String value = words.length > 1 ? words[1] : "";
			switch (words[0]) {
			case "":
				break;
			case "family":
				family = hex(value)[0];
				break;
			case "uid":
				uid = hex(value);
				break;
			case "kind":
				kind = hex(value);
				break;
			case "size":
				memory = Arrays.copyOf(memory, Integer.parseInt(value));
				break;
			case "mem":
				String[] at = value.split("\\s+", 2);
				byte[] data = hex(at[1]);
				System.arraycopy(data, 0, memory, Integer.parseInt(at[0]), data.length);
				break;
			case "auth":
				auth = hex(value);
				break;
			default:
				throw new IOException("unknown line: " + line);
			}
		}
	}

	/** The card's memory, as the library's writes left it. */
	public byte[] memory() {
		return memory;
	}

	/** 3B 8n 80 01, the n historical bytes (family, UID, kind), TCK. */
	byte[] atr() {
		byte[] historical = concat(new byte[] { family }, uid, kind);
		byte[] atr = concat(new byte[] { 0x3B, (byte) (0x80 | historical.length), (byte) 0x80, 0x01 }, historical,
				new byte[1]);
		for (int i = 1; i < atr.length - 1; i++) {
			atr[atr.length - 1] ^= atr[i];
		}
		return atr;
	}

	/** The answer to one APDU from the library. */
	byte[] answer(byte[] apdu) {
		int command = ((apdu[0] & 0xFF) << 8) | (apdu[1] & 0xFF);
		switch (command) {
		case 0xFE81: // RF polling stop / start
		case 0xFE11: // RF off
		case 0xFE21: // deactivate to idle
			return status(0x00);
		case 0xFE4C: // find card
			return status(0x00, uid);
		case 0xFE16: // version
			return status(0x00, VERSION);
		case 0xFE9E:
			return apdu[5] == 0x20 ? type2(apdu) : UNKNOWN;
		case 0xFE41: // Ultralight C authentication, step 1
			return auth == null ? FAILED : status(0x00, new byte[] { (byte) 0xAF }, auth);
		default:
			return UNKNOWN;
		}
	}

	/** Type 2: READ (4 pages), WRITE (1 page), SECTOR SELECT. */
	private byte[] type2(byte[] apdu) {
		int page = apdu[7] & 0xFF;
		int pages = memory.length / 4;
		switch (apdu[6]) {
		case 0x00:
			if (page >= pages) {
				return FAILED;
			}
			byte[] data = new byte[16];
			for (int i = 0; i < 16; i++) {
				data[i] = memory[(page * 4 + i) % memory.length];
			}
			return status(0x00, data);
		case 0x01:
			if (page >= pages) {
				return FAILED;
			}
			System.arraycopy(apdu, 8, memory, page * 4, 4);
			return status(0x00, new byte[] { 0x0A });
		case 0x02:
			return status(0x00);
		default:
			return UNKNOWN;
		}
	}

	/** Reader status byte, data, 90 00. */
	private static byte[] status(int status, byte[]... data) {
		return concat(new byte[] { (byte) status }, concat(data), OK);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private static byte[] hex(String text) {
		String digits = text.replaceAll("\\s+", "");
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
