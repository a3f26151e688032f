package com.jallevia.nfc.tag.utils;

/**
 * The three frames a DESFire answers to GetVersion, as the reader returns them.
 */
public class DesfireVersion {
	private byte[] firstFrame;
	private byte[] secondFrame;
	private byte[] thirdFrame;

	public byte[] getFirstFrame() {
		return firstFrame;
	}

	public void setFirstFrame(byte[] firstFrame) {
		this.firstFrame = firstFrame;
	}

	public void setSecondFrame(byte[] secondFrame) {
		this.secondFrame = secondFrame;
	}

	public void setThirdFrame(byte[] thirdFrame) {
		this.thirdFrame = thirdFrame;
	}
}
