package com.jallevia.nfc.connection.mifare;

/**
 * A MIFARE Classic sector and the blocks read from or to be written to it.
 */
public class Sector {
	public static final int NUMBER_00 = 0;
	public static final int NUMBER_16 = 16;

	private final int sectorNumber;
	private final Block[] blocks;

	public Sector(int sectorNumber, Block[] blocks) {
		this.sectorNumber = sectorNumber;
		this.blocks = blocks;
	}

	public int getSectorNumber() {
		return sectorNumber;
	}

	public Block[] getBlocks() {
		return blocks;
	}

	/**
	 * The block numbered blockNumber, or null when the sector has none.
	 */
	public Block getBlock(int blockNumber) {
		for (Block block : blocks) {
			if (block.getBlockNumber() == blockNumber) {
				return block;
			}
		}
		return null;
	}
}
