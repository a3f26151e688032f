package com.jallevia.nfc.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallevia.nfc.StandInCards;
import com.jallevia.nfc.p2p.connection.P2PConnection;
import com.jallevia.utils.Hex;

import org.junit.Test;

import standin.StandInReader;

public class PeerToPeerTest {
	private static final byte[] PHONE_MESSAGE = Hex.hexStringToBytes("D1011155046A616C6C657669612E636F6D2F703270");

	@Test
	public void exchangesNdefWithThePhone() throws Exception {
		P2PConnection connection = StandInCards.insert("phone.card").getP2PConnection();
		connection.RFPollingStop();
		// The first message received is the one the phone's card file offers.
		assertArrayEquals(PHONE_MESSAGE, connection.ReceiveNdef());
		byte[] sent = Hex.hexStringToBytes("D101055402656E6869");
		assertEquals(0, connection.SendNdef(sent));
		assertArrayEquals(sent, StandInReader.INSTANCE.card().peerMessage());
		byte[] other = Hex.hexStringToBytes("D101065402656E796F");
		assertEquals(0, connection.SendNdef("urn:nfc:sn:snep", other));
		assertArrayEquals(other, connection.ReceiveNdef("urn:nfc:sn:snep"));
		// An oversize message gets ERROR_SIZE_OVER and leaves the phone holding the last message
		// put to it.
		assertEquals(P2PConnection.ERROR_SIZE_OVER, connection.SendNdef(new byte[1020]));
		assertArrayEquals(other, StandInReader.INSTANCE.card().peerMessage());
		connection.RFPollingStart();
	}

	@Test
	public void runsTheLlcpStepsAndSeesThePhone() throws Exception {
		P2PConnection connection = StandInCards.insert("phone.card").getP2PConnection();
		connection.RFPollingStop();
		assertEquals("00069000", Hex.toHexString(connection.LLC_Connect_Request()));
		assertEquals("00009000", Hex.toHexString(connection.LLC_Send_Symmetry()));
		assertTrue(connection.isPresentCard());
		StandInReader.INSTANCE.remove();
		assertFalse(connection.isPresentCard());
	}
}
