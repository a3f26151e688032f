/*
 * Holds the four capability container bytes of a Type 1 or Type 2 tag and answers questions about
 * them. It can tell whether the magic number marks an NDEF-formatted tag, whether all four bytes
 * are zero, and how many data bytes the size byte stands for. The size calculation differs by tag
 * type. toString shows the four bytes as one hex string.
 */
package com.jallevia.nfc.tag.attribute;

import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

public class CapabilityContainer {
    /**
     * Capability Container 的第一个字节，
     * 该数据是用于识别已格式化 NDEF 的校验值。
     * 如果数据是除 E1 以外的其它值，该 NFC 标签将被识别成未格式化的 NFC 标签。
     */
    private byte ndefMagicNumber;
    /**
     * NFC 标签格式版本号。
     * 高 4 位为主版本号，
     * 低 4 位为副版本号。
     */
    private byte versionNumber;
    /**
     * 物理内存容量，以 8 字节为单位。
     */
    private byte physicalTagMemorySize;
    /**
     * 存储在 NFC 设备中的 NDEF 数据的访问条件，分配如下：<br>
     * 00h——读取/写入;<br>
     * 80h~FEh——只读;<br>
     * ff——锁定时不能写入;<br>
     */
    private byte readAndWriteAccess;

    /**
     * The short parameter names map, in order, to magic number, version, memory size and access
     * byte.
     */
    public CapabilityContainer(byte ndefMagicNumber, byte vNo, byte tms, byte rwa) {
        this.ndefMagicNumber = ndefMagicNumber;
        this.versionNumber = vNo;
        this.physicalTagMemorySize = tms;
        this.readAndWriteAccess = rwa;
    }

    public byte getNdefMagicNumber() {
        return ndefMagicNumber;
    }

    public void setNdefMagicNumber(byte ndefMagicNumber) {
        this.ndefMagicNumber = ndefMagicNumber;
    }

    public byte getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(byte versionNumber) {
        this.versionNumber = versionNumber;
    }

    public byte getPhysicalTagMemorySize() {
        return physicalTagMemorySize;
    }

    public void setPhysicalTagMemorySize(byte physicalTagMemorySize) {
        this.physicalTagMemorySize = physicalTagMemorySize;
    }

    public byte getReadAndWriteAccess() {
        return readAndWriteAccess;
    }

    public void setReadAndWriteAccess(byte readAndWriteAccess) {
        this.readAndWriteAccess = readAndWriteAccess;
    }

    @Override
    public String toString() {
        byte[] temp = new byte[4];
        temp[0] = this.ndefMagicNumber;
        temp[1] = this.versionNumber;
        temp[2] = this.physicalTagMemorySize;
        temp[3] = this.readAndWriteAccess;
        // Printed in CC order: magic number, version, size, access.
        return "(0x" + Hex.bytesToHexString(temp) + ")";
    }

    public boolean isValidNdefMagicNumber() {
        // The cast is needed because byte is signed: 0xE1 as an int is 225, which no byte equals,
        // while (byte) 0xE1 is -31.
        if (ndefMagicNumber == (byte) (0xe1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否未格式化。
     * CC 的各字节均为 0 时返回 true。
     */
    public boolean isNoFormatted() {
        // Returns false as soon as any byte is non-zero, so a tag can be neither unformatted by
        // this test nor valid by isValidNdefMagicNumber.
        if (ndefMagicNumber == 0x00 &&
                versionNumber == 0x00 &&
                physicalTagMemorySize == 0x00 &&
                readAndWriteAccess == 0x00) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取NFC标签可用存储空间。
     *
     * @param tagType NFC标签类型
     * @return NFC标签可用存储空间的长度（单位为Byte）
     */
    public int getPhysicalTagMemorySize(byte tagType) {
        // -1 is returned for any tag type other than Type 1 and Type 2.
        int result = -1;
        switch (tagType) {
            case Tag.NFC_FORUM_TYPE_2:
                byte[] temp = new byte[4];
                temp[0] = 0x00;
                temp[1] = 0x00;
                temp[2] = 0x00;
                temp[3] = this.physicalTagMemorySize;
                // For Type 2 the size byte is placed behind three zero bytes, read as an int and
                // multiplied by 8 to give bytes.
                result = NfcUtils.bytesToInt(temp, 0) * 8;
                break;

            case Tag.NFC_FORUM_TYPE_1:
                // Type 1 counts one more 8-byte unit than the size byte holds: 0x0E gives (14 + 1)
                // × 8 = 120 bytes. The 0xFF mask keeps bytes above 0x7F positive.
                result = ((this.physicalTagMemorySize & 0xFF) + 1) * 8;
                break;

            default:
                break;
        }
        return result;
    }
}
