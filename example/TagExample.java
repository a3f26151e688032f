/*
 * Command-line demo that waits up to 10 seconds for a card on the named reader, gets a tag
 * connection, and reads and prints the tag's info and NDEF records. Given a non-empty hex
 * argument, it stores that as the tag's NDEF, updates the tag, then fetches and prints it again.
 * The print method formats one Tag.
 */
import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.utils.Hex;

/**
 * Reads the tag on a Jallevia DE-620 reader and prints its NDEF records; given an NDEF
 * message in hex, writes it to the tag first.
 */
public class TagExample {

	public static void main(String[] args) throws Exception {
		NFCReaderHandler handler = NFCReaderFactory.getInstance().getHandler("JALLEVIA DE-620 CONTACTLESS");
		if (!handler.waitForCardPresent(10000)) {
			System.out.println("No card on the reader");
			return;
		}
		ITagConnection connection = handler.getTagConnection();
		if (connection == null) {
			System.out.println("Unknown card");
			return;
		}
		Tag tag = connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA);
		print(connection, tag);
		if (args.length > 0 && !args[0].isEmpty()) {
			// hexStringToBytes drops a trailing odd character and throws NumberFormatException on
			// a non-hex pair.
			tag.SetNdef(Hex.hexStringToBytes(args[0]));
			tag.Update(Tag.UPDATE_TAG_LEVEL_NDEF);
			System.out.println("Written; read again:");
			// A new Tag is requested from the connection rather than printing the one just
			// changed.
			print(connection, connection.GetTag(Tag.GET_TAG_LEVEL_INFO | Tag.GET_TAG_LEVEL_NDEF_DATA));
		}
	}

	private static void print(ITagConnection connection, Tag tag) {
		System.out.println("Connection: " + connection.getClass().getSimpleName());
		System.out.println("UID: " + Hex.toHexString(tag.GetCardUid()));
		System.out.println("NDEF size: " + tag.GetNdefSize());
		for (Record record : tag.GetRecords()) {
			// An unknown record is reported on its own line and the loop goes on to the next
			// record.
			if (record instanceof UnknownRecord) {
				System.out.println("The tag holds no readable NDEF record");
				continue;
			}
			System.out.println("Record: TNF " + record.getTnf() + ", type " + new String(record.getType())
					+ ", payload " + Hex.toHexString(record.getPayload()));
		}
	}
}
