/*
 * Models the Type 4 capability container file: the CC length, version, MLe and MLc, and the fields
 * of the NDEF file control TLV. Type4Tag uses the file ID and MLc when writing, and
 * getNdefMaxSizeToInt when checking size. getBytes serialises the fields back into a 16-byte image
 * in CC file order.
 */
package com.jallevia.nfc.tag.attribute;

import com.jallevia.nfc.utils.NfcUtils;

public class CapabilityContainerType4 {
    /**
     * 字节 0-1：CCLEN<br>
     * CC 文件的长度。<br>
     */
    private byte[] ccLen = new byte[2];
    /**
     * 字节 2：版本号<br>
     * 高 4 位为主版本号，<br>
     * 低 4 位为副版本号。<br>
     */
    private byte version;
    /**
     * 字节 3-4：MLe<br>
     * 一次读取可返回的最大数据量。<br>
     */
    private byte[] nMaxRead = new byte[2];
    /**
     * 字节 5-6：MLc<br>
     * 一个 Command APDU 数据区的最大数据量。<br>
     */
    private byte[] nMaxWrite = new byte[2];
    /**
     * NDEF 文件的文件标识符。<br>
     */
    private byte[] ndefFID = new byte[2];
    /**
     * NDEF 文件的最大容量，以字节为单位。<br>
     */
    private byte[] ndefMaxSize = new byte[2];
    /**
     * NDEF 文件的读取访问权限，<br>
     * 00h——NDEF 读写访问<br>
     * 80h~FEh——NDEF 只读访问<br>
     * FFh——无文件读取访问<br>
     */
    private byte readAccessRight;
    /**
     * NDEF 文件的写入访问权限，<br>
     * 00h——NDEF 读写访问<br>
     * 80h~FEh——NDEF 只读访问<br>
     * FFh——无文件写入访问<br>
     */
    private byte writeAccessRight;

    /**
     * Keeps the caller's arrays as they are, without copying them or checking their length. The
     * getters hand back these same arrays, so writing into a returned array changes this object.
     */
    public CapabilityContainerType4(byte[] ccLen,
                                   byte version,
                                   byte[] nMaxRead,
                                   byte[] nMaxWrite,
                                   byte[] ndefFID,
                                   byte[] ndefMaxSize,
                                   byte readAccessRight,
                                   byte writeAccessRight) {
        this.ccLen = ccLen;
        this.version = version;
        this.nMaxRead = nMaxRead;
        this.nMaxWrite = nMaxWrite;
        this.ndefFID = ndefFID;
        this.ndefMaxSize = ndefMaxSize;
        this.readAccessRight = readAccessRight;
        this.writeAccessRight = writeAccessRight;
    }

    /**
     * Leaves every array zero-filled at length 2 and both access bytes at 0.
     */
    public CapabilityContainerType4() {
    }

    public byte[] getCcLen() {
        return ccLen;
    }

    public void setCcLen(byte[] ccLen) {
        this.ccLen = ccLen;
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte[] getnMaxRead() {
        return nMaxRead;
    }

    public void setnMaxRead(byte[] nMaxRead) {
        this.nMaxRead = nMaxRead;
    }

    public byte[] getnMaxWrite() {
        return nMaxWrite;
    }

    public void setnMaxWrite(byte[] nMaxWrite) {
        this.nMaxWrite = nMaxWrite;
    }

    public byte[] getNdefFID() {
        return ndefFID;
    }

    public void setNdefFID(byte[] ndefFID) {
        this.ndefFID = ndefFID;
    }

    public byte[] getNdefMaxSize() {
        return ndefMaxSize;
    }

    public void setNdefMaxSize(byte[] ndefMaxSize) {
        this.ndefMaxSize = ndefMaxSize;
    }

    public byte getReadAccessRight() {
        return readAccessRight;
    }

    public void setReadAccessRight(byte readAccessRight) {
        this.readAccessRight = readAccessRight;
    }

    public byte getWriteAccessRight() {
        return writeAccessRight;
    }

    public void setWriteAccessRight(byte writeAccessRight) {
        this.writeAccessRight = writeAccessRight;
    }

    /**
     * Puts the two size bytes behind two zero bytes before NfcUtils.bytesToInt reads them, so the
     * result comes from those two bytes alone.
     */
    public int getNdefMaxSizeToInt() {
        byte[] temp = new byte[4];
        temp[0] = 0x00;
        temp[1] = 0x00;
        temp[2] = this.ndefMaxSize[0];
        temp[3] = this.ndefMaxSize[1];
        return NfcUtils.bytesToInt(temp, 0);
    }

    public byte[] getBytes() {
        // Fifteen of the sixteen bytes are filled. All of them come from the fields except the TLV
        // tag and length, which are fixed. ccLen is copied as stored, not computed from this
        // layout.
        byte[] cc = new byte[16];
        int index = 0;

        cc[index++] = ccLen[0];
        cc[index++] = ccLen[1];

        cc[index++] = version;
        
        cc[index++] = nMaxRead[0];
        cc[index++] = nMaxRead[1];
        
        cc[index++] = nMaxWrite[0];
        cc[index++] = nMaxWrite[1];

        // NDEF file control TLV: T 04, L 06, file ID, max size, read and write access; the last byte stays 0
        cc[index++] = 0x04;
        cc[index++] = 0x06;
        cc[index++] = ndefFID[0];
        cc[index++] = ndefFID[1];
        cc[index++] = ndefMaxSize[0];
        cc[index++] = ndefMaxSize[1];
        cc[index++] = readAccessRight;
        cc[index++] = writeAccessRight;
        return cc;
    }
}
