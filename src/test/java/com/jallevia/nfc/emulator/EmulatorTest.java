package com.jallevia.nfc.emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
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
		assertEquals(-1, connection.SetNdef(new byte[1023]));
		assertArrayEquals(message, reader.emulatedMessage());
	}
}
