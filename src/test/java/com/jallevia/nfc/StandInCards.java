package com.jallevia.nfc;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;

import java.nio.file.Paths;

import standin.StandInReader;

/**
 * Places a card file of stubs/cards on the stand-in reader and joins it as a caller does.
 */
public final class StandInCards {
	/**
	 * Every handler in these tests is looked up by this name.
	 */
	public static final String READER = "JALLEVIA DE-620 CONTACTLESS";

	private StandInCards() {
	}

	public static NFCReaderHandler insert(String card) throws Exception {
		// The card goes on the reader before the handler is fetched, so the connection sees this
		// card.
		StandInReader.INSTANCE.insert(Paths.get("stubs/cards", card));
		return NFCReaderFactory.getInstance().getHandler(READER);
	}

	public static ITagConnection connect(String card) throws Exception {
		return insert(card).getTagConnection();
	}

	/** The stand-in card's memory, as the library's writes left it. */
	public static byte[] memory() {
		// Tests change this array in place and then read the card again.
		return StandInReader.INSTANCE.card().memory();
	}
}
