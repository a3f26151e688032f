/*
 * Stand-in for the Jallevia reader: the applications and standard data files of a Type 4
 * tag (a DESFire), answering ISO 7816-4 commands and DESFire native commands (wrapped in
 * FE 61 FE FE) over the same applications and files. Not a tag; see README.
 *
 * Card file lines:
 *   version XX..              the 28 bytes of the three GetVersion frames (7, 7, 14)
 *   app AID ISOFID DFNAME     an application (hex)
 *   file NO ISOFID SIZE XX..  a standard data file of the last application: number and
 *                             ISO id (hex), size (decimal), content (hex, may be short)
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Type4Card {
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] NOT_FOUND = { 0x6A, (byte) 0x82 };
	private static final byte[] WRONG_OFFSET = { 0x6B, 0x00 };
	private static final int DF_OK = 0x00, DF_MORE = 0xAF, DF_NO_APPLICATION = 0xA0, DF_DUPLICATE = 0xDE,
			DF_NO_FILE = 0xF0, DF_FAILED = 0xAE;
	/** The communication setting and access rights of a card file's files: plain, free access. */
	private static final byte[] FREE_ACCESS = { 0x00, (byte) 0xEE, (byte) 0xEE };

	private static final class DataFile {
		final int number;
		final byte[] isoId;
		final byte[] data;
		/** Communication setting and access rights, as CreateStdFile gave them. */
		final byte[] access;

		DataFile(int number, byte[] isoId, int size, byte[] access) {
			this.number = number;
			this.isoId = isoId;
			this.data = new byte[size];
			this.access = access;
		}
	}

	private static final class Application {
		final byte[] aid;
		final byte[] dfName;
		final List<DataFile> files = new ArrayList<DataFile>();

		Application(byte[] aid, byte[] dfName) {
			this.aid = aid;
			this.dfName = dfName;
		}
	}

	private final List<Application> applications = new ArrayList<Application>();
	private byte[] version = new byte[28];
	private Application application;
	private DataFile file;
	private int versionFrame;
	private byte[] rndB;
	byte[] readerChallenge;

	/** Takes a card file line of this family; false when it is not one. */
	boolean parse(String key, String value) {
		String[] values = value.split("\\s+", 4);
		switch (key) {
		case "version":
			version = TagCard.hex(value);
			return true;
		case "app":
			applications.add(new Application(TagCard.hex(values[0]), TagCard.hex(values[2])));
			return true;
		case "file":
			Application last = applications.get(applications.size() - 1);
			DataFile created = new DataFile(Integer.parseInt(values[0], 16), TagCard.hex(values[1]),
					Integer.parseInt(values[2]), FREE_ACCESS);
			byte[] content = TagCard.hex(values.length > 3 ? values[3] : "");
			System.arraycopy(content, 0, created.data, 0, content.length);
			last.files.add(created);
			return true;
		default:
			return false;
		}
	}

	/** ISO 7816-4: SELECT by DF name or file id, READ BINARY, UPDATE BINARY. */
	byte[] iso(byte[] apdu) {
		int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
		int length = apdu[4] & 0xFF;
		switch (apdu[1]) {
		case (byte) 0xA4:
			byte[] id = Arrays.copyOfRange(apdu, 5, 5 + length);
			if (apdu[2] == 0x04) {
				application = null;
				file = null;
				for (Application each : applications) {
					if (Arrays.equals(each.dfName, id)) {
						application = each;
					}
				}
				return application == null ? NOT_FOUND : OK;
			}
			file = application == null ? null : isoFile(id);
			return file == null ? NOT_FOUND : OK;
		case (byte) 0xB0:
		case (byte) 0xD6:
			if (file == null) {
				return NOT_FOUND;
			}
			if (offset + length > file.data.length) {
				return WRONG_OFFSET;
			}
			if (apdu[1] == (byte) 0xB0) {
				return TagCard.concat(Arrays.copyOfRange(file.data, offset, offset + length), OK);
			}
			System.arraycopy(apdu, 5, file.data, offset, length);
			return OK;
		default:
			return new byte[] { 0x6D, 0x00 };
		}
	}

	/** DESFire native command (after FE 61 FE FE Lc): 00, status, data, 90 00. */
	byte[] desfire(byte[] command) throws Exception {
		int previousFrame = versionFrame;
		byte[] challenge = rndB;
		versionFrame = 0;
		rndB = null;
		switch (command[0]) {
		case 0x60:
			versionFrame = 1;
			return answer(DF_MORE, Arrays.copyOfRange(version, 0, 7));
		case (byte) 0xAF:
			if (command.length == 1 && previousFrame == 1) {
				versionFrame = 2;
				return answer(DF_MORE, Arrays.copyOfRange(version, 7, 14));
			}
			if (command.length == 1 && previousFrame == 2) {
				return answer(DF_OK, Arrays.copyOfRange(version, 14, 28));
			}
			return challenge == null ? answer(DF_FAILED) : authenticate(challenge, Arrays.copyOfRange(command, 1, 17));
		case 0x0A:
			// The key number in command[1] is ignored, so every application authenticates with the
			// same key, unlike a DESFire, where each key number names its own key.
			rndB = new byte[8];
			TagCard.RANDOM.nextBytes(rndB);
			return answer(DF_MORE, des(Cipher.ENCRYPT_MODE, rndB));
		// No authentication or PICC-level selection is checked here; a DESFire refuses FormatPICC
		// without the PICC master key.
		case (byte) 0xFC:
			applications.clear();
			application = null;
			file = null;
			return answer(DF_OK);
		case (byte) 0xCA:
			if (find(Arrays.copyOfRange(command, 1, 4)) != null) {
				return answer(DF_DUPLICATE);
			}
			applications.add(new Application(Arrays.copyOfRange(command, 1, 4),
					Arrays.copyOfRange(command, 8, command.length)));
			return answer(DF_OK);
		case 0x5A:
			application = find(Arrays.copyOfRange(command, 1, 4));
			file = null;
			return answer(application == null ? DF_NO_APPLICATION : DF_OK);
		case (byte) 0xCD:
			if (application == null) {
				return answer(DF_NO_APPLICATION);
			}
			byte[] isoId = { command[3], command[2] };
			if (file(command[1]) != null || isoFile(isoId) != null) {
				return answer(DF_DUPLICATE);
			}
			application.files.add(new DataFile(command[1], isoId, little(command, 7), Arrays.copyOfRange(command, 4, 7)));
			return answer(DF_OK);
		// The file's stored access rights are never checked here, while a DESFire enforces them
		// for WriteData.
		case 0x3D:
			DataFile target = application == null ? null : file(command[1]);
			if (target == null) {
				return answer(DF_NO_FILE);
			}
			int offset = little(command, 2), length = little(command, 5);
			if (offset + length > target.data.length || 8 + length > command.length) {
				return answer(0xBE); // boundary error
			}
			System.arraycopy(command, 8, target.data, offset, length);
			return answer(DF_OK);
		case (byte) 0xF5:
			DataFile settings = application == null ? null : file(command[1]);
			if (settings == null) {
				return answer(DF_NO_FILE);
			}
			int size = settings.data.length;
			return answer(DF_OK, new byte[] { 0x00, settings.access[0], settings.access[1], settings.access[2],
					(byte) size, (byte) (size >> 8), (byte) (size >> 16) });
		default:
			return answer(0x1C); // illegal command
		}
	}

	/** Step 2: checks ek(RndA + RndB rotated), answers ek(RndA rotated). */
	private byte[] authenticate(byte[] challenge, byte[] response) throws Exception {
		byte[] plain = des(Cipher.DECRYPT_MODE, response);
		readerChallenge = Arrays.copyOfRange(plain, 0, 8);
		if (!Arrays.equals(rotate(challenge), Arrays.copyOfRange(plain, 8, 16))) {
			return answer(DF_FAILED);
		}
		return answer(DF_OK, des(Cipher.ENCRYPT_MODE, rotate(Arrays.copyOfRange(plain, 0, 8))));
	}

	/** 3DES, CBC, zero IV, under the blank card's all-zero master key. */
	private static byte[] des(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(new byte[24], "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}

	private static byte[] rotate(byte[] data) {
		byte[] rotated = Arrays.copyOfRange(data, 1, data.length + 1);
		rotated[data.length - 1] = data[0];
		return rotated;
	}

	private static byte[] answer(int status, byte[]... data) {
		return TagCard.concat(new byte[] { 0x00, (byte) status }, TagCard.concat(data), OK);
	}

	private static int little(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16);
	}

	private Application find(byte[] aid) {
		for (Application each : applications) {
			if (Arrays.equals(each.aid, aid)) {
				return each;
			}
		}
		return null;
	}

	private DataFile file(int number) {
		for (DataFile each : application.files) {
			if (each.number == number) {
				return each;
			}
		}
		return null;
	}

	private DataFile isoFile(byte[] isoId) {
		for (DataFile each : application.files) {
			if (Arrays.equals(each.isoId, isoId)) {
				return each;
			}
		}
		return null;
	}
}
