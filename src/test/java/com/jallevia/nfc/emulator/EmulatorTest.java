package com.jallevia.nfc.emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.reader.handler.NFCReaderFactory;
import com.jallevia.utils.Hex;

import org.junit.Test;

import standin.StandInReader;

public class EmulatorTest {

	@Test
	public void emulatesTheMessageSetWithNoCardOnTheReader() throws Exception {
		StandInReader reader = StandInReader.INSTANCE;
		reader.remove();
		EmulatorConnection connection = NFCReaderFactory.getInstance().getHandler(StandInCards.READER)
				.getEmulatorPConnection();
		byte[] message = Hex.hexStringToBytes("D101065402656E656D75");
		assertEquals(0, connection.SetNdef(message));
		assertArrayEquals(message, reader.emulatedMessage());
		connection.StartEmulation();
		assertTrue(reader.isEmulating());
		connection.StopEmulation();
		assertFalse(reader.isEmulating());
		connection.RFPollingStop();
		assertFalse(reader.isPolling());
		connection.RFPollingStart();
		assertTrue(reader.isPolling());
		// An oversize message is turned down with -1 and does not replace the message the reader
		// holds.
		assertEquals(-1, connection.SetNdef(new byte[1023]));
		assertArrayEquals(message, reader.emulatedMessage());
	}

	@Test
	public void failsEachStepTheReaderRefusesThreeTimes() throws Exception {
		StandInReader reader = StandInReader.INSTANCE;
		reader.remove();
		EmulatorConnection connection = NFCReaderFactory.getInstance().getHandler(StandInCards.READER)
				.getEmulatorPConnection();
		// Refusals match the control command after its 2-byte length, so 9F0300 catches code 9F03
		// followed by 00. Three refusals are enough to make the step throw.
		reader.refuse("9F0300", 3);
		assertEquals("Start Emulation failed! ", assertThrows(ConnectionException.class, connection::StartEmulation).getMessage());
		reader.refuse("9F0301", 3);
		assertEquals("Stop Emulation failed! ", assertThrows(ConnectionException.class, connection::StopEmulation).getMessage());
		reader.refuse("81FF", 3);
		assertEquals("Stop RF failed! ", assertThrows(ConnectionException.class, connection::RFPollingStop).getMessage());
		reader.refuse("8100", 3);
		assertEquals("Start RF failed! ", assertThrows(ConnectionException.class, connection::RFPollingStart).getMessage());
	}
}
