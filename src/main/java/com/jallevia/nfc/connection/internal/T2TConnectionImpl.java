/*
 * Talks to NFC Type 2 tags through a JalleviaReader by building raw byte frames, sending them with
 * exchangeAPDU and checking the status suffix of each reply. GetTag drives the main path: it takes
 * the UID from the ATR historical bytes, stops RF polling, probes the chip type with READ and
 * CheckAuth, and reads pages 0–3 for the capability container. It then walks the TLV area from
 * page 4 through readNdefSize and ReadNdef, and restarts polling in its finally block. Each read
 * command returns 16 bytes, which is four 4-byte pages. TLV values longer than one read are
 * finished by readT2TBlock and the two getTlvFromStream overloads, and pages 256–510 are reached
 * by switching the reader to sector 1 and back to sector 0 afterwards.
 */
package com.jallevia.nfc.connection.internal;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T2TConnection;
import com.jallevia.nfc.connection.exception.T2TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type2Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;

import org.apache.log4j.Logger;

public class T2TConnectionImpl extends Connection implements ITagConnection, T2TConnection {
    private static final Logger LOGGER = Logger.getLogger(T2TConnectionImpl.class);
    private byte[] getUID = new byte[] { (byte)0xFF, (byte)0xCA, (byte)0x00, (byte)0x00, (byte)0x00 };
    /**
     * Starts one second before construction and is set to the current time after each successful
     * write in WRITE and writeBlockBase.
     */
    private long lastSuccessFullyWrittenTime        = System.currentTimeMillis() - 1000;

    public T2TConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
        super(jalleviaReader);
    }

    /**
     * Writes one 4-byte page, switching to sector 1 for pages 256–510. Up to five attempts are
     * made; a null reply fails at once instead of being retried.
     */
    @Override
    public void WRITE(byte[] block, int blocknum) throws T2TConnectionException {
        try {
            // Pages 256–510 live in sector 1 and are addressed by their offset there, e.g. page
            // 300 selects sector 1 and writes offset 44; page 256 becomes offset 0.
            boolean isSelected = blocknum > 255 && blocknum <= 510;
            if (isSelected) {
                selectSector(blocknum);
                blocknum = blocknum - 256;
            }

            for (int i = 0; i < 5; i++) {
                byte[] response = jalleviaReader.exchangeAPDU(generateWriteBlockCommand(block, blocknum));
                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, write block failed");
                }

                // Success needs a non-empty reply whose hex ends in 000A9000; any other reply
                // triggers another attempt.
                if (response.length > 0 && Hex.toHexString(response).endsWith("000A9000")) {
                    this.lastSuccessFullyWrittenTime = System.currentTimeMillis();
                    // The reader is returned to sector 0 after a sector-1 write, so later calls
                    // that assume sector 0 keep working.
                    if (isSelected) {
                        selectSector(0);
                    }
                    return;
                }
            }
            throw new T2TConnectionException("Writing BLOCK " + blocknum + " failed! ");
        } catch (NFCReaderException ex) {
            // Reader and connection failures are both rethrown as T2TConnectionException carrying
            // only the original message.
            throw new T2TConnectionException(ex.getMessage());
        } catch (ConnectionException ex) {
            throw new T2TConnectionException(ex.getMessage());
        }
    }

    /**
     * Builds a Type2Tag whose content depends on the level bit flags: type and UID are always
     * attempted, page and size data need GET_TAG_LEVEL_INFO, and the NDEF message needs
     * GET_TAG_LEVEL_NDEF_DATA. A ConnectionException in any step is swallowed and the partly
     * filled tag is returned.
     */
    @Override
    public Tag GetTag(int level)
    {
        Type2Tag result = new Type2Tag();
        byte[] block0 = null;
        byte[] block1 = null;
        byte[] block2 = null;
        byte[] resData = null;
        byte[] uid = null;
        byte[] historicalBytes = null;
        try {
            result.SetConnection(this);
            ATR atr = this.GetATR();
            historicalBytes = atr.getHistoricalBytes();

            // The UID drops the first and last historical byte, e.g. 10 historical bytes give an
            // 8-byte UID made of bytes 1 to 8.
            uid = Arrays.copyOfRange(historicalBytes, 1, historicalBytes.length - 1);
            result.SetCardUid(uid);

            LOGGER.debug("UID: " + Hex.bytesToHexString(uid));

            // Polling stays stopped while the tag is queried; the finally block starts it again on
            // every exit path, including the early returns below.
            this.RFPollingStop();
            this.FindCard();

            // Detecting Card type
            if(historicalBytes[1] == 0x37) {
                result.SetType(Type2Tag.KOVIO_2Kb);
            } else if(historicalBytes[1] == 0x04) {
                // For historical byte 1 equal to 0x04 the chip is probed: if page 0x10 cannot be
                // read it is taken as Ultralight; if it can, a CheckAuth that succeeds means
                // Ultralight C and one that fails means NTAG 203.
                try {
                    resData = READ(0x10);
                    try {
                        CheckAuth();
                        result.SetType(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C);
                    } catch(T2TConnectionException e) {
                        result.SetType(Type2Tag.NXP_TYPE_NTAG_203);
                    }
                } catch(T2TConnectionException e) {
                    result.SetType(Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT);
                }
            } else if(historicalBytes[1] == 0x05) {
                if(historicalBytes[2] == 0x20) {
                    result.SetType(Type2Tag.INFINEON_TYPE_SLE_66R32P);
                } else if(historicalBytes[2] == 0x34) {
                    result.SetType(Type2Tag.INFINEON_TYPE_SLE_66R01P);
                } else {
                    result.SetType(Type2Tag.INFINEON_TYPE);
                }
            } else {
                // Historical byte 1 values other than 0x37, 0x04 and 0x05 leave the type as 0.
                result.SetType(0x00);
            }
            // The card is found again after the probes and before page 0 is read.
            this.FindCard();

            // READ(0x00) returns 16 bytes, pages 0 to 3 in order.
            resData = READ(0x00);
            CapabilityContainer cc = null;
            int ndefSize = 0;
            byte[] block3;
            ByteArrayInputStream bais = new ByteArrayInputStream(resData);
            // Each getBytesFromStream call takes the next 4 bytes, so pages 0, 1 and 2 land in
            // block0–block2 and page 3, the capability container, in block3.
            block0    = NfcUtils.getBytesFromStream(0x04, bais);
            block1    = NfcUtils.getBytesFromStream(0x04, bais);
            block2    = NfcUtils.getBytesFromStream(0x04, bais);
            block3    = NfcUtils.getBytesFromStream(0x04, bais);
            LOGGER.debug("[TYPE 2] CC: " + Hex.bytesToHexString(block3));
            cc = new CapabilityContainer(block3[0], block3[1], block3[2], block3[3]);
            // The NDEF length is read from the TLV area on every call, even when the info flag is
            // not set.
            ndefSize = readNdefSize();

            // Bit tests on level let callers combine flags, e.g. a level with both the INFO and
            // NDEF_DATA bits set fills the info fields and the message.
            if(Tag.GET_TAG_LEVEL_INFO == (level & Tag.GET_TAG_LEVEL_INFO)) {
                result.SetCapabilityContainer(cc);
                result.SetUid1(block0);
                result.SetUid2(block1);
                result.SetUid3(block2);
                result.SetNdefSize(ndefSize);
            }

            // An unformatted tag or a wrong magic number ends the call with a null NDEF; the
            // finally block still restarts polling.
            if (cc.isNoFormatted()) {
                LOGGER.debug("no Formatted");
                result.SetNdef(null);
                return result;
            }

            if (!cc.isValidNdefMagicNumber()) {
                LOGGER.debug("no Ndef");
                result.SetNdef(null);
                return result;
            }

            if(Tag.GET_TAG_LEVEL_NDEF_DATA == (level & Tag.GET_TAG_LEVEL_NDEF_DATA)) {
                byte[] ndef = null;
                // ReadNdef returns null when the TLV walk meets a terminator or runs out of bytes
                // before an NDEF TLV.
                ndef = ReadNdef();
                if (ndef != null) {
                    LOGGER.debug("[TYPE 2] ndef: " + Hex.bytesToHexString(ndef));
                    result.SetNdef(ndef);
                } else {
                    result.SetNdef(null);
                    result.SetCardUid(uid);
                }
            }
        } catch (ConnectionException ex) {
        } finally {
            // Runs on every exit so polling stopped above is restarted.
            try {
                this.RFPollingStart();
            } catch (ConnectionException ex) {
                // Returning here discards a failure to restart polling and hands back the tag as
                // built so far.
                return result;
            }
        }
        return result;
    }

    /**
     * Opens the reader, connects and refreshes cardId from the ATR before each read, then returns
     * the 16 bytes of four pages starting at blocknum.
     */
    @Override
    public byte[] READ(int blocknum) throws T2TConnectionException {
        byte[] readData = null;
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            // extractUidFromAtr throws on failure; that NFCReaderException is rethrown below as
            // T2TConnectionException.
            cardId = extractUidFromAtr();

            if (cardId == null) {
                throw new T2TConnectionException("No card present");
            }

            LOGGER.info("Card Id: " + Hex.toHexString(cardId));

            readData = readBlockT2T(blocknum);
        } catch (NFCReaderException ex) {
            throw new T2TConnectionException(ex.getMessage());
        }
        return readData;
    }

    /**
     * Walks the TLV area from page 4 and returns the value of the first NDEF TLV (tag 0x03). Lock
     * and memory control TLVs (0x01, 0x02) and 0xFD TLVs are consumed and skipped. A 0xFE tag, or
     * running out of bytes, yields null.
     */
    public byte[] ReadNdef() throws T2TConnectionException {
        int startBlock = 0x04;
        byte[] resData = readBlockT2T(startBlock);

        ByteArrayInputStream bais = new ByteArrayInputStream(resData);
        byte[] res = null;
        Tlv tlv = null;
        int size = 0;
        int remainSize = 0;
        // A tag byte that matches no case is dropped, and the next byte is read as a new tag.
        while (bais.available() > 0) {
            int tlvTag = bais.read();
            LOGGER.info("[TLV] tag: " + (tlvTag & 0xff));
            switch (tlvTag) {
                // 0x00 - padding <= ignore
                case 0x00:
                    // A padding byte is one byte long and carries no length.
                    break;
                case 0x01:
                    size = bais.read();
                    LOGGER.info("[TLV] size: " + (size & 0xff));	// only bottom
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    LOGGER.info("[TLV] remainSize: " + (remainSize & 0xff));
                    // When the value runs past the 16 bytes in hand, the rest is read from the
                    // following pages and parsing continues in that new buffer. For example, tag
                    // 03 at index 0 with length 32 leaves 14 bytes read, so 18 more come from page
                    // 8 on.
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        // The old stream is replaced, so bytes left after a finished value are
                        // parsed from the continuation buffer, not the first one.
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    break;
                case 0x02:
                    size = bais.read();
                    LOGGER.info("[TLV] size: " + (size & 0xff));	// only bottom
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    LOGGER.info("[TLV] remainSize: " + (remainSize & 0xff));
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    break;
                case 0x03:
                    size = bais.read();
                    // A first length byte of 0xFF means the real length follows in two big-endian
                    // bytes, e.g. 03 FF 01 2C gives 300.
                    if(size == 255) {
                        byte[] sizeFourByte = new byte[4];
                        byte[] sizeTwoByte = NfcUtils.getBytesFromStream(2, bais);
                        LOGGER.info("[TLV] size: " + Hex.bytesToHexString(sizeTwoByte) + "(h)");
                        sizeFourByte[0] = 0x00;
                        sizeFourByte[1] = 0x00;
                        sizeFourByte[2] = sizeTwoByte[0];
                        sizeFourByte[3] = sizeTwoByte[1];
                        size = NfcUtils.bytesToInt(sizeFourByte, 0);
                    }
                    LOGGER.info("[TLV] size: " + (size & 0xffffffff));
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    LOGGER.info("[TLV] remainSize: " + (remainSize & 0xff));
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    LOGGER.info("[TLV] Data: " + Hex.bytesToHexString(tlv.getData()));
                    // Returns the whole value once the continuation, if any, has filled it.
                    return tlv.getData();
                case 0xfd:
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    break;
                    // 0xfd means beginning with 'size' and t2t's proprietary.
                case 0xfe:
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    // A terminator TLV ends the walk without an NDEF message.
                    return null;
                    // 0xfe means terminator of NDEF message.
            }
        }

        return null;
    }

    /**
     * Same TLV walk as ReadNdef, but it returns only the NDEF TLV length without reading the
     * value, e.g. 03 0A gives 10. It returns 0 on a terminator or when no NDEF TLV is found.
     */
    private int readNdefSize() throws T2TConnectionException {
        int startBlock = 0x04;
        byte[] resData = readBlockT2T(startBlock);

        ByteArrayInputStream bais = new ByteArrayInputStream(resData);
        byte[] res = null;
        Tlv tlv = null;
        int size = 0;
        int remainSize = 0;
        while (bais.available() > 0) {
            int tlvTag = bais.read();
            LOGGER.info("[TLV] tag: " + (tlvTag & 0xff));
            switch (tlvTag) {
                // 0x00 - padding <= ignore
                case 0x00:
                    break;
                case 0x01:
                    size = bais.read();
                    LOGGER.info("[TLV] size: " + (size & 0xff));	// only bottom
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    LOGGER.info("[TLV] remainSize: " + (remainSize & 0xff));
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    break;
                case 0x02:
                    size = bais.read();
                    LOGGER.info("[TLV] size: " + (size & 0xff));	// only bottom
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    LOGGER.info("[TLV] remainSize: " + (remainSize & 0xff));
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    break;
                case 0x03:
                    size = bais.read();
                    if(size == 255) {
                        byte[] sizeFourByte = new byte[4];
                        byte[] sizeTwoByte = NfcUtils.getBytesFromStream(2, bais);
                        LOGGER.info("[TLV] size: " + Hex.bytesToHexString(sizeTwoByte) + "(h)");
                        sizeFourByte[0] = 0x00;
                        sizeFourByte[1] = 0x00;
                        sizeFourByte[2] = sizeTwoByte[0];
                        sizeFourByte[3] = sizeTwoByte[1];
                        size = NfcUtils.bytesToInt(sizeFourByte, 0);
                    }
                    LOGGER.info("[TLV] size: " + (size & 0xffffffff));
                    // The value bytes are left unread because only the length is needed.
                    return size;
                case 0xfd:
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    break;
                    // 0xfd means beginning with 'size' and t2t's proprietary.
                case 0xfe:
                    size = bais.read();
                    tlv = getTlvFromStream(size, bais);
                    remainSize = tlv.getRemainSize();
                    if(remainSize > 0) {
                        startBlock += 4;
                        res = readT2TBlock(startBlock, remainSize);
                        bais = new ByteArrayInputStream(res);
                        tlv = getTlvFromStream(tlv, remainSize, bais);
                    }
                    return 0;
                    // 0xfe means terminator of NDEF message.
            }
        }

        return 0;
    }

    /**
     * Reads with the six-byte frame from getReadBlockCommand and returns only the first page (4
     * bytes) of the reply. Up to five attempts are made, and a null reply fails at once.
     */
    private byte[] readBlockBase(int blockNumber) throws T2TConnectionException {
        try {
            for (int i = 0; i < 5; i++) {
                int keyType = 0;
                int keyLocation = 0xff;

                byte[] response = jalleviaReader.exchangeAPDU(getReadBlockCommand((byte)keyType, (byte)keyLocation,
                        blockNumber));

                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, read block failed");
                }

                // A valid reply is exactly 19 bytes ending in 9000; bytes 1 to 4 are kept.
                if (response.length == 19 && Hex.toHexString(response).endsWith("9000")) {
                    response = Arrays.copyOfRange(response, 1, 5);
                    return response;
                }
            }

            throw new T2TConnectionException("Reading BLOCK " + blockNumber + " failed! ");
        } catch (NFCReaderException ex) {
            throw new T2TConnectionException(ex.getMessage());
        }
    }

    /**
     * Writes 16 bytes with a one-element list going to blocknum. With a longer list blocknum
     * serves both as the list index and as an offset from page 4, e.g. a 3-element list and
     * blocknum 1 write element 1 to page 5.
     */
    private void writeBlockBase(List<byte[]> block, int blocknum) throws T2TConnectionException {
        try {
            for (int i = 0; i < 5; i++) {
                int keyType = 0;
                byte[] response = jalleviaReader.exchangeAPDU(getWriteBlockCommand((byte)keyType, (byte)0xFF,
                        ((block.size() == 1) ? blocknum : (blocknum + 4)),
                        ((block.size() == 1) ? block.get(0) : block.get(blocknum))));

                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, write block failed");
                }

                // Success needs a non-empty reply ending in 009000; the write time is recorded
                // before returning.
                if (response.length > 0 && Hex.toHexString(response).endsWith("009000")) {
                    this.lastSuccessFullyWrittenTime = System.currentTimeMillis();
                    return;
                }
            }
            throw new T2TConnectionException("Writing BLOCK "
                    + ((block.size() == 1) ? blocknum : (blocknum + 4)) + " failed! ");
        } catch (NFCReaderException ex) {
            throw new T2TConnectionException(ex.getMessage());
        }
    }

    /**
     * Takes 7 bytes of the ATR ending one byte before its end, e.g. a 20-byte ATR gives bytes 12
     * to 18, and stores them in cardId. Any failure sets cardId to null and throws.
     */
    private byte[] extractUidFromAtr() throws NFCReaderException {
        try {
            byte[] ret = jalleviaReader.getATR().getBytes();
            System.out.println("ret: " + Hex.toHexString(ret));
            // An ATR of 6 or 7 bytes passes this test but gives a negative start below, and that
            // exception is also rethrown by the catch as NFCReaderException; in effect at least 8
            // bytes are needed.
            if (ret.length <= 5) {
                cardId = null;
                throw new NFCReaderException("response failed.");
            }
            ret = Arrays.copyOfRange(ret, ret.length - 8, ret.length - 1);
            cardId = ret;
            return ret;
        } catch (Exception ex) {
            cardId = null;
            throw new NFCReaderException("Unable to retrieve cardId. " + ex.getMessage());
        }
    }

    /**
     * Six-byte read frame: 0xFD, 0x35, key type, key location, count 1 and the block number cut to
     * its low 8 bits.
     */
    private byte[] getReadBlockCommand(byte keyTypeByte, byte keyLocationByte, int blockNumber) {
        byte[] readCom = new byte[6];

        readCom[0] = -3;
        readCom[1] = 53;
        readCom[2] = keyTypeByte;
        readCom[3] = keyLocationByte;
        readCom[4] = 1;
        readCom[5] = (byte) blockNumber;

        System.out.println("getReadBlockCommand: " + Hex.toHexString(readCom));

        return readCom;
    }

    /**
     * Eight-byte read frame: the same header as generateSectorSelect, with byte 4 counting the
     * three bytes after it. Byte 6 is left at 0 and byte 7 is the page number cut to 8 bits, so
     * page 260 is sent as 4.
     */
    private byte[] generateReadBlockCommand(byte keyTypeByte, byte keyLocationByte, int blockNumber) {
        byte[] readCom = new byte[8];

        readCom[0] = (byte) 0xFE;
        readCom[1] = (byte) 0x9E;
        readCom[2] = (byte) 0xFE;
        readCom[3] = (byte) 0xFE;
        readCom[4] = (byte) 0x03;
        readCom[5] = (byte) 0x20;
        readCom[7] = (byte) blockNumber;

        System.out.println("getReadBlockCommand: " + Hex.toHexString(readCom));

        return readCom;
    }

    /**
     * 22-byte write frame: 0xFD, 0x37, key type, key location, 17 (the count of the bytes after
     * it) and the block number, followed by up to 16 data bytes.
     */
    private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocationByte, byte[] fourBlock, int blockNumber) {
        byte[] writeCom = new byte[22];

        writeCom[0] = -3;
        writeCom[1] = 55;
        writeCom[2] = keyTypeByte;
        writeCom[3] = keyLocationByte;
        writeCom[4] = 17;
        writeCom[5] = (byte) blockNumber;
        // Data longer than 16 bytes is cut to 16; shorter data leaves the tail of the frame zero.
        System.arraycopy(fourBlock, 0, writeCom, 6, (fourBlock.length > 16 ? 16 : fourBlock.length));

        return writeCom;
    }

    /**
     * Eight-byte sector select; byte 4 counts the three bytes after it and byte 7 carries the
     * sector number.
     */
    private byte[] generateSectorSelect(int sectorNumber) {
        byte[] command = new byte[8];

        command[0] = (byte) 0xFE;
        command[1] = (byte) 0x9E;
        command[2] = (byte) 0xFE;
        command[3] = (byte) 0xFE;
        command[4] = (byte) 0x03;
        command[5] = (byte) 0x20;
        command[6] = (byte) 0x02;
        command[7] = (byte) sectorNumber;

        return command;
    }

    /**
     * Twelve-byte frame that writes one 4-byte page; byte 4 counts the seven bytes after it.
     */
    private byte[] generateWriteBlockCommand(byte[] blockData, int blocknum) {
        //FE9E FEFE 07 20 0145 0000 FFFF
        byte[] writeCom = new byte[12];

        writeCom[0] = (byte) 0xFE;
        writeCom[1] = (byte) 0x9E;
        writeCom[2] = (byte) 0xFE;
        writeCom[3] = (byte) 0xFE;
        writeCom[4] = (byte) 0x07;
        writeCom[5] = (byte) 0x20;
        writeCom[6] = 0x01;
        writeCom[7] = (byte) blocknum;

        // Only the first 4 data bytes are sent; shorter data leaves zero bytes.
        System.arraycopy(blockData, 0, writeCom, 8, (blockData.length > 4 ? 4 : blockData.length));

        return writeCom;
    }

    /**
     * Same 22-byte layout as the other getWriteBlockCommand overload, with the block number and
     * data arguments in reverse order.
     */
    private byte[] getWriteBlockCommand(byte keyTypeByte, byte keyLocationByte, int blockNumber, byte[] data) {
        byte[] writeCom = new byte[22];

        writeCom[0] = -3;
        writeCom[1] = 55;
        writeCom[2] = keyTypeByte;
        writeCom[3] = keyLocationByte;
        writeCom[4] = 17;
        writeCom[5] = (byte) blockNumber;

        System.arraycopy(data, 0, writeCom, 6, (data.length > 16 ? 16 : data.length));

        return writeCom;
    }

    /**
     * Starts a Tlv whose buffer has the full declared length, clamped to 0 if negative, and fills
     * it with as many bytes as the stream still holds. For example, length 32 with 14 bytes left
     * gives readSize 14 and remain 18.
     */
    private Tlv getTlvFromStream(int length, ByteArrayInputStream bais) {
        Tlv tlv = new Tlv();
        byte[] bytes = new byte[Math.max(length, 0)];
        // read returns -1 at end of stream, so readSize is clamped to 0 below.
        int size = bais.read(bytes, 0, bytes.length);	// read to 'length' byte
        tlv.setData(bytes);
        tlv.setSize(bytes.length);
        tlv.setReadSize(Math.max(size, 0));
        return tlv;
    }

    /**
     * Continues a partial Tlv by copying from the new stream into its buffer at readSize. The copy
     * is at most length and never more than the space left, so the buffer cannot overflow.
     */
    private Tlv getTlvFromStream(Tlv tlv, int length, ByteArrayInputStream bais) {
        byte[] data = tlv.getData();
        int copyLength = Math.max(0, Math.min(length, data.length - tlv.getReadSize()));
        byte[] bytes = new byte[copyLength];
        bais.read(bytes, 0, bytes.length);
        System.arraycopy(bytes, 0, data, tlv.getReadSize(), copyLength);
        tlv.setData(data);
        tlv.setReadSize(tlv.getReadSize() + copyLength);

        return tlv;
    }

    /**
     * Holds one TLV value being filled across reads: data is sized to the declared length, size
     * equals data.length, and readSize counts the bytes filled so far.
     */
    public static class Tlv {
        private byte[] data;
        private int size;
        private int readSize;

        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getReadSize() {
            return readSize;
        }

        public void setReadSize(int readSize) {
            this.readSize = readSize;
        }

        /**
         * Zero or less means the value is complete.
         */
        public int getRemainSize() {
            return size - readSize;
        }
    }

    /**
     * Selects sector 0 for page numbers up to 255 and sector 1 for 256–510. Up to five attempts
     * are made, and a success reply ends in 009000.
     */
    private void selectSector(int blocknum) throws T2TConnectionException {
        try {
            for (int i = 0; i < 5; i++) {
                byte response[] = null;
                if (blocknum <= 255) {
                    response = jalleviaReader.exchangeAPDU(generateSectorSelect(0));
                } else if (blocknum > 255 && blocknum <= 510) {
                    response = jalleviaReader.exchangeAPDU(generateSectorSelect(1));
                } else {
                    // Page numbers above 510 send nothing and return without an exception, since
                    // the check after the loop applies only up to 510.
                    break;
                }

                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, select sector failed");
                }

                if (response.length > 0 && Hex.toHexString(response).endsWith("009000")) {
                    return;
                }

            }
            // Reached after five replies without the success suffix.
            if (blocknum <= 510) {
                throw new T2TConnectionException("No response or response unknown, select sector failed");
            }
        } catch (NFCReaderException e) {
            throw new T2TConnectionException("No response or response unknown, select sector failed");
        }
    }

    /**
     * Reads 16 bytes, four pages, from the page given, cut to 8 bits by generateReadBlockCommand.
     * Up to five attempts are made, and a null reply fails at once.
     */
    private byte[] readBlockT2T(int startBlock) throws T2TConnectionException {
        try {
            for (int i = 0; i < 5; i++) {
                int keyType = 0;
                int keyLocation = 0xff;
                byte[] response = jalleviaReader.exchangeAPDU(generateReadBlockCommand((byte)keyType, (byte)keyLocation,
                        startBlock));

                if (response == null) {
                    throw new T2TConnectionException("No response or response unknown, read block failed");
                }

                if (response.length == 19 && Hex.toHexString(response).endsWith("9000")) {
                    // A 19-byte reply loses its first byte and the 2-byte 9000 status, leaving 16
                    // data bytes.
                    response = Arrays.copyOfRange(response, 1, response.length - 2);
                    return response;
                }
            }

            throw new T2TConnectionException("Reading BLOCK " + startBlock + " failed! ");
        } catch (NFCReaderException ex) {
            throw new T2TConnectionException(ex.getMessage());
        } catch (IllegalStateException ex) {
            throw new T2TConnectionException(ex.getMessage());
        }
    }

    /**
     * Reads ndefSize bytes in 16-byte steps, each step starting 4 pages after the last. For
     * example, 40 bytes read pages s, s+4 and s+8 and copy 16, 16 and 8 bytes. A size of 0 returns
     * an empty array.
     */
    private byte[] readT2TBlock(int startBlock, int ndefSize) throws T2TConnectionException {
        LOGGER.info("start block: " + startBlock + ", ndef Size: " + ndefSize + " bytes");
        byte[] responseAll = new byte[ndefSize];
        byte[] response = null;
        // count is ndefSize divided by 16, rounded up.
        int count = ndefSize / 16;
        int remain = ndefSize % 16;
        if(remain > 0) {
            count++;
        }

        for(int i = 0; i < count; i++) {
            int blockNo = (i * 4) + startBlock;

            // Pages in 256–510 switch to sector 1; readBlockT2T then sends only the low 8 bits, so
            // page 260 is read as 4 in that sector.
            if (blockNo > 255 && blockNo <= 510) {
                selectSector(blockNo);
            }

            response = readBlockT2T(blockNo);

            if(i == (count - 1)) {
                if(remain == 0) {
                    System.arraycopy(response, 0, responseAll, i  * 16, 16);
                } else {
                    System.arraycopy(response, 0, responseAll, i * 16, remain);
                }
            } else {
                System.arraycopy(response, 0, responseAll, i * 16, 16);
            }
        }
        // If the last page read was past 255, the reader is set back to sector 0.
        if (startBlock + (count - 1) * 4 > 255) {
            selectSector(0);
        }

        return responseAll;
    }

    /**
     * Sends one fixed authentication frame without retry and returns 9 bytes of the reply; GetTag
     * uses only whether it succeeds.
     */
    public byte[] CheckAuth() throws T2TConnectionException {
        try {
            byte[] AutenticationApdu = new byte[]{(byte) 0xFE, 0x41, (byte) 0xFE, (byte) 0xFE, 0x03, 0x1A, 0x00,
                    0x50};
            byte[] response = jalleviaReader.exchangeAPDU(AutenticationApdu);

            if (response == null) {
                throw new T2TConnectionException("No response or response unknown, read block failed");
            }

            // Only a 12-byte reply ending in 9000 counts as success; bytes 1 to 9 are kept, and
            // any other reply throws.
            if (response.length == 12 && Hex.toHexString(response).endsWith("9000")) {
                response = Arrays.copyOfRange(response, 1, response.length - 2);
                return response;
            } else {
                throw new T2TConnectionException("Authentication failed! ");
            }
        } catch (NFCReaderException ex) {
            throw new T2TConnectionException(ex.getMessage());
        } catch (IllegalStateException ex) {
            throw new T2TConnectionException(ex.getMessage());
        }
    }

}
