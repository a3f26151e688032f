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
 *   ultralight-c    an Ultralight C: answers the first authentication step (AF, 8 random bytes)
 *   hr XX XX        Type 1: the header ROM bytes HR0 HR1
 *   pmm XX..        Type 3: the PMm answered to polling (the uid is the IDm)
 *   peer XX..       a phone in peer-to-peer mode: the NDEF message it offers
 *   trailers XX..   MIFARE Classic: the 16 bytes put in every sector trailer (size first)
 * and the Type 4 lines of Type4Card.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;

import com.jallevia.utils.Hex;

public final class TagCard {
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] FAILED = { 0x6F, 0x00 };
	private static final byte[] UNKNOWN = { 0x6D, 0x00 };
	private static final byte[] VERSION = "DE-620 stand-in 1.0".getBytes();
	static final SecureRandom RANDOM = new SecureRandom();

	private byte family;
	private byte[] uid = new byte[0];
	private byte[] kind = new byte[0];
	private byte[] memory = new byte[0];
	private boolean ultralightC;
	private byte[] hr = new byte[2];
	private byte[] pmm = new byte[8];
	private final Type4Card type4 = new Type4Card();
	private final byte[][] keySlots = new byte[32][];
	private byte[] peer;
	private int sector;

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
			case "ultralight-c":
				ultralightC = true;
				break;
			case "hr":
				hr = hex(value);
				break;
			case "pmm":
				pmm = hex(value);
				break;
			case "peer":
				peer = hex(value);
				break;
			case "trailers":
				for (int block = 0; block < memory.length / 16; block++) {
					if (trailer(block) == block) {
						System.arraycopy(hex(value), 0, memory, block * 16, 16);
					}
				}
				break;
			default:
				if (!type4.parse(words[0], value)) {
					throw new IOException("unknown line: " + line);
				}
			}
		}
	}

	/** The card's memory, as the library's writes left it. */
	public byte[] memory() {
		return memory;
	}

	/** The RndA of the reader's last DESFire authentication. */
	public byte[] readerChallenge() {
		return type4.readerChallenge;
	}

	/** The message the phone holds: its card file's, or the last one put to it. */
	public byte[] peerMessage() {
		return peer;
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
			return apdu[5] == 0x10 ? type1(apdu) : apdu[5] == 0x20 ? type2(apdu) : UNKNOWN;
		case 0xFE50:
			return type3(apdu);
		case 0xFE61: // DESFire native command
			try {
				return type4.desfire(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)));
			} catch (Exception e) {
				return FAILED;
			}
		case 0xFEBC: // peer to peer: SNEP put (0F + message) or get (0F alone), extended length
			if (peer == null) {
				return FAILED;
			}
			if (apdu.length == 8) {
				return status(0x00, peer);
			}
			peer = Arrays.copyOfRange(apdu, 8, apdu.length);
			return status(0x00);
		case 0xFEB0: // LLC connect: CC
			return peer == null ? FAILED : status(0x00, new byte[] { 0x06 });
		case 0xFEB4: // LLC symmetry: SYMM
			return peer == null ? FAILED : status(0x00, new byte[] { 0x00 });
		case 0xFD2F: // MIFARE Classic: load key into a slot
			keySlots[apdu[3] & 0x1F] = Arrays.copyOfRange(apdu, 2, 11);
			return status(0x00);
		case 0xFD35:
		case 0xFD37:
			return mifare(apdu);
		case 0xFE41: // Ultralight C authentication, step 1
			if (!ultralightC) {
				return FAILED;
			}
			byte[] challenge = new byte[8];
			RANDOM.nextBytes(challenge);
			return status(0x00, new byte[] { (byte) 0xAF }, challenge);
		default:
			return apdu[0] == 0x00 ? type4.iso(apdu) : UNKNOWN;
		}
	}

	/**
	 * MIFARE Classic read or write of a block, through only when the slot's key is the
	 * key A (key type 00) or key B (04) of the block's sector trailer.
	 */
	private byte[] mifare(byte[] apdu) {
		int block = apdu[5] & 0xFF;
		byte[] slot = keySlots[apdu[3] & 0x1F];
		if ((block + 1) * 16 > memory.length || slot == null || slot[0] != apdu[2]) {
			return FAILED;
		}
		// The access bits of the trailer are ignored here; on a MIFARE Classic they decide which
		// key may read or write the block.
		int keyOffset = trailer(block) * 16 + (apdu[2] == 0x00 ? 0 : 10);
		if (!Arrays.equals(Arrays.copyOfRange(slot, 3, 9), Arrays.copyOfRange(memory, keyOffset, keyOffset + 6))) {
			return FAILED; // authentication refused
		}
		if (apdu[1] == 0x35) {
			return status(0x00, Arrays.copyOfRange(memory, block * 16, block * 16 + 16));
		}
		System.arraycopy(apdu, 6, memory, block * 16, 16);
		return status(0x00);
	}

	/** The sector trailer of a MIFARE Classic block: 4-block sectors, 16-block ones from 128. */
	private static int trailer(int block) {
		return block < 128 ? block | 0x03 : block | 0x0F;
	}

	/** Type 1: RID, RALL, READ and WRITE-E of one byte (block, offset). */
	private byte[] type1(byte[] apdu) {
		switch (apdu[6]) {
		case 0x00:
			return status(0x00, hr, Arrays.copyOf(memory, 4));
		case 0x01:
			return status(0x00, hr, memory);
		case 0x02:
		case 0x03:
			int address = (apdu[7] & 0xFF) * 8 + (apdu[8] & 0xFF);
			if ((apdu[8] & 0xFF) >= 8 || address >= memory.length) {
				return FAILED;
			}
			if (apdu[6] == 0x03) {
				memory[address] = apdu[9];
			}
			return status(0x00, new byte[] { (byte) ((apdu[7] << 3) | apdu[8]), memory[address] });
		default:
			return UNKNOWN;
		}
	}

	/** Type 3 (FeliCa): polling, check and update without encryption, one 16-byte block each. */
	private byte[] type3(byte[] apdu) {
		if (apdu[5] == 0x06 && apdu[6] == 0x00) {
			return status(0x00, new byte[] { 0x12, 0x01 }, uid, pmm);
		}
		boolean check = apdu[5] == 0x10 && apdu[6] == 0x06;
		boolean update = apdu[5] == 0x20 && apdu[6] == 0x08;
		int offset = (apdu[20] & 0xFF) * 16;
		if (!(check || update) || !Arrays.equals(uid, Arrays.copyOfRange(apdu, 7, 15)) || apdu[15] != 0x01
				|| apdu[18] != 0x01 || offset + 16 > memory.length) {
			return FAILED;
		}
		if (check) {
			return status(0x00, new byte[] { 0x1D, 0x07 }, uid, new byte[] { 0x00, 0x00, 0x01 },
					Arrays.copyOfRange(memory, offset, offset + 16));
		}
		if (apdu[16] != 0x09 || apdu[17] != 0x00) {
			return FAILED; // only the read/write service writes
		}
		System.arraycopy(apdu, 21, memory, offset, 16);
		return status(0x00, new byte[] { 0x0C, 0x09 }, uid, new byte[] { 0x00, 0x00 });
	}

	/** Type 2: READ (4 pages), WRITE (1 page), SECTOR SELECT (sectors of 256 pages). */
	private byte[] type2(byte[] apdu) {
		int page = sector * 256 + (apdu[7] & 0xFF);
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
			sector = apdu[7] & 0xFF;
			return status(0x00);
		default:
			return UNKNOWN;
		}
	}

	/** Reader status byte, data, 90 00. */
	private static byte[] status(int status, byte[]... data) {
		return concat(new byte[] { (byte) status }, concat(data), OK);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	static byte[] hex(String text) {
		return Hex.hexStringToBytes(text.replaceAll("\\s+", ""));
	}
}
