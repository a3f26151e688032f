package com.jallevia.nfc.connection.mifare;

/**
 * One 16-byte MIFARE Classic block, numbered within its sector.
 */
public class Block {
	private final int blockNumber;
	private final byte[] blockData;

	public Block(int blockNumber, byte[] blockData) {
		this.blockNumber = blockNumber;
		this.blockData = blockData;
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	public byte[] getBlockData() {
		return blockData;
	}
}
