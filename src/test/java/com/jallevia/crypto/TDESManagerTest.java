package com.jallevia.crypto;

import static org.junit.Assert.assertArrayEquals;

import com.jallevia.utils.Hex;

import org.junit.Test;

public class TDESManagerTest {

	@Test
	public void encryptsWithTheAllZeroKeyAndDecryptsBack() throws Exception {
		// DES of 8 zero bytes under the zero key; 3DES with K1 = K2 = K3 is single DES.
		assertArrayEquals(Hex.hexStringToBytes("8CA64DE9C1B123A7"), TDESManager.encrypt(new byte[8]));
		// Sixteen bytes are two 8-byte DES blocks, so the round trip covers more than one block.
		byte[] plain = Hex.hexStringToBytes("1122334455667788D8D56811F934300B");
		assertArrayEquals(plain, TDESManager.decrypt(TDESManager.encrypt(plain)));
	}
}
