package com.jallevia.nfc.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.internal.T2TConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.JalleviaNFCReaderHandler;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.nfc.reader.handler.NFCReaderHandler;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.Hex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import standin.StandInReader;

public class ReaderHandlerTest {

	/**
	 * Returns the NFCReaderException message for a name that must give no handler. fail throws an
	 * AssertionError, which passes the catch, so the final null only satisfies the compiler.
	 */
	private static String handlerError(String name) {
		try {
			NFCReaderFactory.getInstance().getHandler(name);
			fail("handler for " + name);
		} catch (NFCReaderException e) {
			return e.getMessage();
		}
		return null;
	}

	@Test
	public void givesAHandlerOnlyForAKnownNameOfAReaderThatIsThere() throws Exception {
		assertTrue(StandInCards.insert("ntag203.card") instanceof JalleviaNFCReaderHandler);
		assertEquals("Reader not supported !", handlerError("ACME NFC"));
		assertEquals("Jallevia Contactless Reader is not found", handlerError("JALLEVIA DRAGON NFC"));
	}

	@Test
	public void tellsWhetherACardIsPresent() throws Exception {
		NFCReaderHandler handler = StandInCards.insert("ntag203.card");
		assertTrue(handler.isCardPresent());
		// A condition that already holds returns true at once; the opposite one waits out the 10
		// ms and returns false.
		assertTrue(handler.waitForCardPresent(10));
		assertFalse(handler.waitForCardAbsent(10));
		StandInReader.INSTANCE.remove();
		assertFalse(handler.isCardPresent());
		assertTrue(handler.waitForCardAbsent(10));
		assertFalse(handler.waitForCardPresent(10));
		assertNull(handler.getTagConnection());
	}

	@Test
	public void handsOutAConnectionByTheAtrAndNoneForAnUnknownCard() throws Exception {
		assertTrue(StandInCards.connect("ntag203.card") instanceof T2TConnectionImpl);
		Path unknown = Files.createTempFile("unknown", ".card");
		// With no kind line the ATR is 3B 85 80 01, then 55 01 02 03 04 and the TCK, which no
		// connection type takes.
		Files.write(unknown, "family 55\nuid 01020304\n".getBytes());
		StandInReader.INSTANCE.insert(unknown);
		assertNull(NFCReaderFactory.getInstance().getHandler(StandInCards.READER).getTagConnection());
	}

	@Test
	public void sendsTheReaderCommands() throws Exception {
		ITagConnection connection = StandInCards.connect("ntag203.card");
		assertEquals("DE-620 stand-in 1.0", new String(connection.GetReaderVersion()));
		// Status 00, then the card's UID, then 90 00.
		assertEquals("0004A1B2C3D4E5F69000", Hex.toHexString(connection.FindCard()));
		assertArrayEquals(new byte[] { 0x00 }, connection.DEA_IDLE_REQ());
		assertEquals("04A1B2C3D4E5F631", Hex.toHexString(connection.GetUid()));
		connection.RFPollingStop();
		connection.RFPollingStart();
		connection.RFOff();
		// A refused APDU gets reader status 01 with 90 00, and the prefix is matched from the
		// first byte of the APDU.
		StandInReader.INSTANCE.refuse("FE81FEFE01FF", 3);
		assertEquals("Stop RF failed! ", assertThrows(ConnectionException.class, connection::RFPollingStop).getMessage());
		StandInReader.INSTANCE.refuse("FE81FEFE0100", 3);
		assertEquals("Start RF failed! ", assertThrows(ConnectionException.class, connection::RFPollingStart).getMessage());
		StandInReader.INSTANCE.refuse("FE11FEFE00", 3);
		assertEquals("Start RF failed! ", assertThrows(ConnectionException.class, connection::RFOff).getMessage());
		StandInReader.INSTANCE.remove();
		try {
			connection.RFOff();
			fail("RF off with no card");
		} catch (ConnectionException e) {
			assertEquals("Failed to get device connection ", e.getMessage());
		}
	}
}
