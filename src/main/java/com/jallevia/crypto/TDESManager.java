/*
 * Provides static 3DES encryption and decryption in CBC mode with no padding, using one Cipher and
 * one key that the static initializer sets up once. Each decrypt or encrypt call re-initialises
 * that shared cipher with the key and an IV of eight zero bytes, so no chaining state carries from
 * one call to the next. The main method runs both: it decrypts a fixed block, rotates the result,
 * puts a fixed 8-byte value in front of it and encrypts the 16 bytes.
 */
package com.jallevia.crypto;

import com.jallevia.utils.Hex;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TDESManager {
	
	private static final Logger LOGGER = Logger.getLogger(TDESManager.class);
	
	public static final Provider PROVIDER = new BouncyCastleProvider();
	
	private static final IvParameterSpec ZERO_IV_PARAM_SPEC = new IvParameterSpec(new byte[8]);
	
	private static SecretKey ksEnc;
	private static Cipher cipher;
	
	static {
		// Bouncy Castle is registered before the getInstance lookups below so that its
		// implementations are available to them.
		Security.addProvider(PROVIDER);
		
		try {
			// Because there is no padding, every input to decrypt or encrypt must be a whole
			// number of 8-byte blocks, or doFinal throws.
			cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			
			String keyStr = "00000000000000000000000000000000";
			byte[] hash = Hex.hexStringToBytes(keyStr);
			byte[] key = new byte[24];
			// Builds a 24-byte key from the 16 decoded bytes as first half, second half, then the
			// first half again; the decoded array must hold at least 16 bytes.
			System.arraycopy(hash, 0, key, 0, 8);
			System.arraycopy(hash, 8, key, 8, 8);
			System.arraycopy(hash, 0, key, 16, 8);
			
			SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance("DESede");
			ksEnc = desKeyFactory.generateSecret(new DESedeKeySpec(key));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decrypts 3DES encrypted data.
	 */
	public static byte[] decrypt(byte[] enc) throws Exception {
		LOGGER.debug("ENC  : " + Hex.bytesToHexString(enc));
		
		cipher.init(Cipher.DECRYPT_MODE, ksEnc, ZERO_IV_PARAM_SPEC);
		byte[] dec = cipher.doFinal(enc);
		
		LOGGER.debug("DEC  : " + Hex.bytesToHexString(dec));
		
		return dec;
	}
	
	/**
	 * Encrypts the plain byte data array with 3DES
	 */
	public static byte[] encrypt(byte[] plain) throws Exception {
		LOGGER.debug("PLAIN  : " + Hex.bytesToHexString(plain));
		
		cipher.init(Cipher.ENCRYPT_MODE, ksEnc, ZERO_IV_PARAM_SPEC);
		byte[] enc = cipher.doFinal(plain);
		
		LOGGER.debug("ENC  : " + Hex.bytesToHexString(enc));
		
		return enc;
	}
	
	public static void main(String[] args) throws NumberFormatException, Exception {
		String encStr = "0F00480FC9F4D1DF";
		byte[] RnB = decrypt(Hex.hexStringToBytes(encStr));
		System.out.println("RnB: " + Hex.bytesToHexString(RnB));
		
		byte[] RnB_ = new byte[8];
		// Rotates the decrypted block left by one byte, so bytes b0..b7 become b1..b7 followed by
		// b0.
		for (int i = 0; i < 8; ++i) {
			if (i == 7) {
				RnB_[i] = RnB[0];
			} else {
				RnB_[i] = RnB[i+1];
			}
		}
		
		byte[] RnA = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
		System.out.println("RnA: " + Hex.bytesToHexString(RnA));
		
		// RnA fills bytes 0-7 and the rotated block fills bytes 8-15, giving two full cipher
		// blocks for encrypt.
		byte[] RnAnRnB = new byte[16];
		System.arraycopy(RnA, 0, RnAnRnB, 0, 8);
		System.arraycopy(RnB_, 0, RnAnRnB, 8, 8);
		System.out.println("RnAnRnB: " + Hex.bytesToHexString(RnAnRnB));
		
		System.out.println("enc(RnAnRnB): " + Hex.bytesToHexString(TDESManager.encrypt(RnAnRnB)));
	}
}
