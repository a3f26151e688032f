/*
 * Holds the 16-byte Type 3 attribute information block as separate fields and derives values from
 * it. It computes the checksum over bytes 0 to 13, checks whether the stored checksum matches, and
 * gives the NDEF capacity in bytes and the current NDEF length. Type3Tag reads these fields to
 * build block 0. Before each write it rewrites Ln and the checksum.
 */
package com.jallevia.nfc.tag.attribute;

import com.jallevia.nfc.utils.NfcUtils;

/**
 * Type 3 标签的属性信息块，描述标签上存储的 NDEF 数据的格式和数据结构。<br>
 *
 * 字节 0：版本号<br>
 * 字节 1：Nbr<br>
 * 字节 2：Nbw<br>
 * 字节 3-4：Nmaxb<br>
 * 字节 5-8：保留<br>
 * 字节 9：写入标志（Write_F）<br>
 * 字节 10：读写标志（RW_Flag）<br>
 * 字节 11-13：Ln<br>
 * 字节 14-15：校验和<br>
 */
public class AttributeInformation {

    /**
     * 字节 0：版本号
     */
    private byte version;

    /**
     * 字节 1：支持的 Nbr：
     * 一个 Check 或 Read 命令中可读取的 NDEF 数据块的最大数量。
     */
    private byte nbRead;

    /**
     * 字节 2：支持的 Nbw
     * 一个 Update 命令中可写入的 NDEF 数据块的最大数量。
     */
    private byte nbWrite;

    /**
     * 字节 3-4：Nmaxb
     * 用块数量表示的存储 NDEF 数据的最大存储容量。
     */
    private byte[] nMaxB = new byte[2];

    /**
     * 字节 5-8：保留。
     */
    private byte[] unused = new byte[4];

    /**
     * 字节 9：写入标志（Write_F）。
     */
    private byte writeF;

    /**
     * 字节 10：读写标志（RW_Flag）。
     */
    private byte rwFlag;

    /**
     * 字节 11-13：Ln：
     * 当前 NDEF 数据的长度（单位为字节）。
     */
    private byte[] ln = new byte[3];

    /**
     * 字节 14-15：校验和：
     * 字节 0-13 各字节无符号值之和。
     */
    private byte[] checkSum = new byte[2];

    /**
     * Stores the given arrays themselves, with no copy or length check, so later changes made by
     * the caller show up here. Arrays shorter than the layout make calculateCheckSum and the size
     * methods throw.
     */
    public AttributeInformation(byte version, byte nbRead, byte nbWrite, byte[] nMaxB, byte[] unused, byte writeF, byte rwFlag, byte[] ln, byte[] checkSum) {
        this.version = version;
        this.nbRead = nbRead;
        this.nbWrite = nbWrite;
        this.nMaxB = nMaxB;
        this.unused = unused;
        this.writeF = writeF;
        this.rwFlag = rwFlag;
        this.ln = ln;
        this.checkSum = checkSum;
    }

    /**
     * Leaves every byte at 0 and the arrays at their declared lengths.
     */
    public AttributeInformation() {
    }

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getNbRead() {
        return nbRead;
    }

    public void setNbRead(byte nbRead) {
        this.nbRead = nbRead;
    }

    public byte getNbWrite() {
        return nbWrite;
    }

    public void setNbWrite(byte nbWrite) {
        this.nbWrite = nbWrite;
    }

    public byte[] getnMaxB() {
        return nMaxB;
    }

    public void setnMaxB(byte[] nMaxB) {
        this.nMaxB = nMaxB;
    }

    public byte[] getUnused() {
        return unused;
    }

    public void setUnused(byte[] unused) {
        this.unused = unused;
    }

    public byte getWriteF() {
        return writeF;
    }

    public void setWriteF(byte writeF) {
        this.writeF = writeF;
    }

    public byte getRwFlag() {
        return rwFlag;
    }

    public void setRwFlag(byte rwFlag) {
        this.rwFlag = rwFlag;
    }

    public byte[] getLn() {
        return ln;
    }

    public void setLn(byte[] ln) {
        this.ln = ln;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(byte[] checkSum) {
        this.checkSum = checkSum;
    }

    /**
     * Each byte is masked with 0xFF so that values above 0x7F count as 128 to 255, not as
     * negatives. The result is at most 14 × 255 = 3570, so it fits in the two checksum bytes.
     */
    public int calculateCheckSum(){
        int ret;
        ret = (0xFF & version) + (0xFF & nbRead) +
                (0xFF & nbWrite) +
                (0xFF & nMaxB[0]) + (0xFF & nMaxB[1]) +
                (0xFF & unused[0]) + (0xFF & unused[1]) + (0xFF & unused[2]) + (0xFF & unused[3]) +
                (0xFF & writeF) + (0xFF & rwFlag) +
                (0xFF & ln[0]) + (0xFF & ln[1]) + (0xFF & ln[2]);
        return ret;
    }

    /**
     * 校验校验和
     */
    public boolean isCheckSum(){
        // The two checksum bytes are widened to an int behind two zero bytes so they can be
        // compared with the int sum; Type3Tag fills them from the last two bytes of intTo4Bytes.
        byte [] temp = new byte[4];
        temp[0] = 0x00;
        temp[1] = 0x00;
        temp[2] = checkSum[0];
        temp[3] = checkSum[1];
        if(calculateCheckSum() == NfcUtils.bytesToInt(temp,0)){
            return true;
        } else {
            return false;
        }
    }

    /**
    * 返回整个数据区可容纳的最大容量
     */
    public int getNdefMaxSize() {
        // Nmaxb counts 16-byte blocks, so the block count is multiplied by 16; when Nmaxb reads as
        // 13 blocks the capacity is 208 bytes.
        byte[] temp = new byte[4];
        temp[0] = 0x00;
        temp[1] = 0x00;
        temp[2] = nMaxB[0];
        temp[3] = nMaxB[1];
        int value = NfcUtils.bytesToInt(temp, 0);
        return (value * 16);
    }
    
    /**
    * 返回整个数据区的当前尺寸
     */
    public int getNdefSize() {
        // Ln is three bytes, so one zero byte fills the top of the four-byte int; Type3Tag's
        // IsWritable compares against getNdefMaxSize, not against this value.
        byte[] temp = new byte[4];
        temp[0] = 0x00;
        temp[1] = ln[0];
        temp[2] = ln[1];
        temp[3] = ln[2];
        return NfcUtils.bytesToInt(temp, 0);
    }

}
