/*
 * Drives a Type 4 NFC tag through a JalleviaReader by sending fixed or assembled command byte
 * arrays with exchangeAPDU and checking the hex form of each reply. ISO-style select, read-binary
 * and update-binary commands read and write the capability container (CC) and the NDEF file,
 * splitting reads and writes into chunks sized from the CC. Commands that share a four-byte prefix
 * create applications and files, format the card, write data, read version frames and run a
 * challenge exchange through TDESManager. GetTag chains SelectApplication, ReadCCFile,
 * Type4Util.analysisCC and the NDEF readers to fill a Type4Tag. Every public method except GetTag,
 * ReadBinary and UpdateBinary opens the reader and connects before exchanging; those two helpers
 * need a file already selected on an open connection. selectFileISO and GET_FILE_SETTINGS are
 * shared arrays that calls patch in place.
 */
package com.jallevia.nfc.connection.internal;

import com.jallevia.crypto.TDESManager;
import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.connection.exception.T4TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.core.connection.internal.Connection;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.Tag;
import com.jallevia.nfc.tag.Type4Tag;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.nfc.tag.utils.DesfireVersion;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.nfc.tag.utils.Type4Util;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * This is a default implementation of the {@link ITagConnection}.
 *
 */
public class T4TConnectionImpl extends Connection implements
        ITagConnection, T4TConnection {

    private static final Logger LOGGER = Logger
            .getLogger(T4TConnectionImpl.class);

    /**
     * Template whose last byte (index 6) GetFileSetting overwrites with the file number on every
     * call, so the field keeps the last number sent.
     */
    private byte[] GET_FILE_SETTINGS = {(byte) 0xFE, (byte) 0x61, (byte) 0xFE,
            (byte) 0xFE, 0x02, (byte) 0xf5, 0x02};

    private byte[] formatPicc = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE,
            0X01, (byte) 0XFC};

    /**
     * Sent unchanged as the first step of authenticate; only the first six bytes of authenticate2
     * are used, as the header of the second step.
     */
    private byte[] authenticate1 = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE,
            0x02, 0x0A, 0x00};
    private byte[] authenticate2 = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE,
            0x11, (byte) 0xAF};

    /**
     * Sent by SelectApplicationByDesfire, GetFileSetting, formatCC and formatNdef. In each command
     * this class sends with this four-byte prefix, byte 4 equals the count of bytes after it, and
     * a successful reply is compared as 00009000 rather than a bare 9000.
     */
    private byte[] selectApplication = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE,
            (byte) 0xFE, 0x04, 0x5A, 0x01, 0x00, 0x00};
    private byte[] readCCFile = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE,
            (byte) 0xFE, 0x08, (byte) 0xBD, 0x01, 0x00, 0x00, 0x00, 0x0F,
            0x00, 0x00};
    private byte[] AF = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, (byte) 0x01,
            (byte) 0xAF};

    /**
     * ISO-style command sent by SelectApplication; replies to the ISO-style commands here carry no
     * leading bytes, so success is checked as a bare 9000.
     */
    private byte[] selectApplicationISO = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00,
            0x07, (byte) 0xD2, 0x76, 0x00, 00, (byte) 0x85, 01, 01, 0x00};
    private byte[] selectCCFileISO = new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C,
            0x02, (byte) 0xE1, 0x03};
    /**
     * Shared template: SelectFile, readNdefSize, ReadNdefFile and WriteNdefFile overwrite bytes 5
     * and 6 with the caller's FID before sending, so the field holds the last FID used between
     * calls.
     */
    private byte[] selectFileISO = new byte[]{0x00, (byte) 0xA4, 0x00, 0x0C,
            0x02, 0x00, 0x00};

    private byte[] updateFileISO = new byte[]{0x00, (byte) 0xD6, 0x00, 0x0C,
            0x02, 0x00, 0x00};
    /**
     * Sent by CreateApplication, and by formatCC when the first select reply is 00A09000.
     */
    private byte[] createApplication = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE,
            (byte) 0xFE, 0x0F, (byte) 0xCA, 0x01, 0x00, 0x00, 0x0F, 0x21, (byte) 0xE1, 0x10,
            (byte) 0xD2, 0x76, 0x00, 00, (byte) 0x85, 01, 01};
    private byte[] createCCFile = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x0A,
            (byte) 0xCD, 0x01, 0x03, (byte) 0xE1, 0x00, (byte) 0xEE, (byte) 0xEE, 0x0F, 0x00, 0x00};
    private byte[] deleteNDEFFile = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x02,
            (byte) 0xDF, 0x02};
    private byte[] createNDEFFile = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x0A,
            (byte) 0xCD, 0x02, 0x04, (byte) 0xE1, 0x00, (byte) 0xEE, (byte) 0xEE, 0x00, 0x08, 0x00};
    /**
     * Sent unchanged by formatNdef; WriteFileByDesfire uses its first 13 bytes as the head of a
     * longer command.
     */
    private byte[] writeNDEFFile = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x0A,
            (byte) 0x3D, 0x02, 00, 0x00, 0x00, 02,
            0x00, 00, 0x00, 00};

    public T4TConnectionImpl(JalleviaReader jalleviaReader) throws NFCReaderException {
        super(jalleviaReader);
    }

    /**
     * Fills a Type4Tag step by step and returns it at whatever point a step fails. UID and
     * connection are set first; a T4TConnectionException from SelectApplication or ReadCCFile
     * returns a tag holding only those, and a ConnectionException anywhere returns the tag as
     * filled so far.
     */
    @Override
    public Tag GetTag(int level) {
        Type4Tag tag = new Type4Tag();
        byte[] uid = null;
        try {
            uid = this.GetUid();
            tag.SetCardUid(uid);
            tag.SetConnection(this);
            CapabilityContainerType4 cc = new CapabilityContainerType4();
            byte[] ccFile = null;
            try {
                SelectApplication();
                ccFile = ReadCCFile();
            } catch (T4TConnectionException e) {
                return tag;
            }
            // The parsed CC supplies the NDEF file's FID and the maximum read size used below.
            Type4Util.analysisCC(cc, ccFile);
            tag.SetCapabilityContainerType4(cc);
            int ndefSize = 0;
            // Reads only the two-byte length at the start of the NDEF file, not the message.
            ndefSize = readNdefSize(cc.getNdefFID());
            tag.SetNdefSize(ndefSize);
            // Message bytes are read only when every bit of Tag.GET_TAG_LEVEL_NDEF_DATA is set in
            // level; otherwise the tag carries the size but no data.
            if (Tag.GET_TAG_LEVEL_NDEF_DATA == (level & Tag.GET_TAG_LEVEL_NDEF_DATA)) {
                byte[] ndefData = null;
                // Selects the NDEF file again and reads it in chunks no larger than the CC's
                // maximum read size.
                ndefData = ReadNdefFile(cc.getNdefFID(), cc.getnMaxRead());
                LOGGER.debug("DATA : " + Hex.bytesToHexString(ndefData));
                tag.SetNdef(ndefData);
            }
            return tag;
        } catch (ConnectionException e) {
            return tag;
        }
    }

    /**
     * Sends the fixed createApplication command; any reply other than 00009000 is wrapped in the
     * exception, and a reader failure becomes a DeviceException message.
     */
    @Override
    public void CreateApplication() throws T4TConnectionException {
        LOGGER.debug("CreateApplication");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(createApplication);
            if (!Hex.toHexString(responseApdu).equals("00009000"))
                throw new T4TConnectionException(responseApdu);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public void CreateCCFile() throws T4TConnectionException {
        LOGGER.debug("CreateCCFile");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(createCCFile);
            if (!Hex.toHexString(responseApdu).equals("00009000"))
                throw new T4TConnectionException(responseApdu);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public void CreateNDEFFile(int size) throws T4TConnectionException {
        LOGGER.debug("CreateNDEFFile");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            // Only size codes 5, 6 and 7 set the last two command bytes; any other value leaves
            // both at zero. For size 6, bytes 13 and 14 become 0x10 and 0x00.
            byte sizeA = 0, sizeB = 0;
            switch (size) {
                case 0x05:
                    sizeA = 0x08;
                    sizeB = 0;
                    break;
                case 0x06:
                    sizeA = 0x10;
                    sizeB = 0;
                    break;
                case 0x07:
                    sizeA = 0x1E;
                    sizeB = 0x00;
                    break;
            }
            // Same bytes as the createNDEFFile field except the last two, so size 5 produces
            // exactly that field's content.
            byte[] createNdefFileBytes = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x0A,
                    (byte) 0xCD, 0x02, 0x04, (byte) 0xE1, 0x00, (byte) 0xEE, (byte) 0xEE, 0x00, sizeA, sizeB};
            byte[] responseApdu = jalleviaReader.exchangeAPDU(createNdefFileBytes);
            if (!Hex.toHexString(responseApdu).equals("00009000"))
                throw new T4TConnectionException(responseApdu);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public byte[] SelectApplication() throws T4TConnectionException {
        LOGGER.debug("Select Application");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectApplicationISO);
            // Both 9000 and 6A82 are accepted and the raw reply is returned, so a caller that must
            // tell them apart has to inspect it; GetTag does not and goes straight on to
            // ReadCCFile.
            if (!Hex.toHexString(responseApdu).equals("9000") && !Hex.toHexString(responseApdu)
                    .toLowerCase().equals("6a82"))
                throw new T4TConnectionException(responseApdu);
            return responseApdu;
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public byte[] SelectApplicationByDesfire() throws T4TConnectionException {
        LOGGER.debug("SelectApplicationByDesfire");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectApplication);
            if (!Hex.toHexString(responseApdu).equals("00009000"))
                throw new T4TConnectionException(responseApdu);
            return responseApdu;
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public void WriteFileByDesfire(byte[] ndef) throws T4TConnectionException {
        LOGGER.debug("WriteFileByDesfire");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            // write data: file 02, offset 0, the length of ndef (low byte first), then ndef
            byte[] writeNdef = Arrays.copyOf(writeNDEFFile, 13 + ndef.length);
            // Byte 4 counts the bytes after it: 8 fixed bytes plus the payload, and the cast keeps
            // only the low 8 bits. For a 20-byte ndef the array is 33 bytes, byte 4 is 28, bytes
            // 10 and 11 are 20 and 0, and the payload starts at index 13.
            writeNdef[4] = (byte) (8 + ndef.length);
            writeNdef[10] = (byte) ndef.length;
            writeNdef[11] = (byte) (ndef.length >> 8);
            System.arraycopy(ndef, 0, writeNdef, 13, ndef.length);
            byte[] responseApdu = jalleviaReader.exchangeAPDU(writeNdef);
            // Both 00009000 and 00006a82 count as success; the second comparison is made on the
            // lowercased hex.
            if (!Hex.toHexString(responseApdu).equals("00009000") && !Hex.toHexString(responseApdu)
                    .toLowerCase().equals("00006a82"))
                throw new T4TConnectionException(responseApdu);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    @Override
    public byte[] SelectFile(byte[] fid) throws T4TConnectionException {
        LOGGER.debug("Select File");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            // fid must hold at least two bytes; they patch the shared selectFileISO, so the change
            // stays for later calls. Only a bare 9000 is accepted.
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectFileISO);
            if (!Hex.toHexString(responseApdu).equals("9000"))
                throw new T4TConnectionException(responseApdu);
            return responseApdu;
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Selects the CC file, reads its two-byte length at offset 0, then reads the remaining ccLen -
     * 2 bytes from offset 2 and returns the length bytes followed by the contents. A zero length
     * returns an empty array without further reads.
     */
    public byte[] ReadCCFile() throws T4TConnectionException {

        byte[] responseApdu = null, res = null;
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            responseApdu = jalleviaReader.exchangeAPDU(selectCCFileISO);
            if (!Hex.toHexString(responseApdu).equals("9000"))
                throw new T4TConnectionException(responseApdu);
            responseApdu = ReadBinary(0x00, 0x00, 0x02);
            // The two length bytes fill the last two slots of a zeroed four-byte buffer, so
            // bytesToInt sees them as one 16-bit count.
            byte[] intValue = new byte[4];
            intValue[0] = 0;
            intValue[1] = 0;
            intValue[2] = responseApdu[0];
            intValue[3] = responseApdu[1];
            int ccLen = NfcUtils.bytesToInt(intValue, 0);
            if (ccLen == 0)
                return new byte[0];
            // Passing ccLen - 2 as both length and chunk size makes readFile issue a single
            // ReadBinary. For ccLen 15 it reads 13 bytes at offset 2, and the returned array is 15
            // bytes long.
            responseApdu = readFile(ccLen - 2, ccLen - 2);
            LOGGER.debug("" + Hex.bytesToHexString(responseApdu));
            res = new byte[2 + responseApdu.length];
            res[0] = intValue[2];
            res[1] = intValue[3];
            System.arraycopy(responseApdu, 0, res, 2, responseApdu.length);
            return res;
        } catch (NFCReaderException e) {
            // responseApdu is the last reply received, or still null if the first exchange threw.
            throw new T4TConnectionException(responseApdu);
        }

    }

    /**
     * Selects the file with the given FID and returns the two bytes at offset 0 as the NDEF
     * length, using the same 16-bit packing as ReadCCFile; no message bytes are read.
     */
    public int readNdefSize(byte[] fid) throws T4TConnectionException {

        int nNdefLen = 0;
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectFileISO);
            if (!Hex.toHexString(responseApdu).equals("9000"))
                throw new T4TConnectionException(responseApdu);
            responseApdu = ReadBinary(0x00, 0x00, 0x02);
            byte[] intValue = new byte[4];
            intValue[0] = 0;
            intValue[1] = 0;
            intValue[2] = responseApdu[0];
            intValue[3] = responseApdu[1];
            nNdefLen = NfcUtils.bytesToInt(intValue, 0);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
        return nNdefLen;
    }

    /**
     * Selects the NDEF file, reads its two-byte length, then reads that many message bytes
     * starting at offset 2 in chunks of at most nMaxRead, so the result excludes the length
     * prefix.
     */
    public byte[] ReadNdefFile(byte[] fid, byte[] nMaxRead) throws T4TConnectionException {

        byte[] responseApdu = null, responseAll = null;
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            responseApdu = jalleviaReader.exchangeAPDU(selectFileISO);
            if (!Hex.toHexString(responseApdu).equals("9000"))
                throw new T4TConnectionException(responseApdu);
            responseApdu = ReadBinary(0x00, 0x00, 0x02);
            byte[] intValue = new byte[4];
            intValue[0] = 0;
            intValue[1] = 0;
            intValue[2] = responseApdu[0];
            intValue[3] = responseApdu[1];
            int nNdefLen = NfcUtils.bytesToInt(intValue, 0);
            intValue[0] = 0;
            intValue[1] = 0;
            intValue[2] = nMaxRead[0];
            intValue[3] = nMaxRead[1];
            int nMax = NfcUtils.bytesToInt(intValue, 0);
            // The count of reads is rounded up. For a length of 100 and nMax 59, round is 1 with
            // remain 41, then 2: reads are 59 bytes at offset 2 and 41 at offset 61, copied to
            // positions 0 and 59.
            int round = nNdefLen / nMax;
            int remain = nNdefLen % nMax;
            if (remain > 0)
                round++;
            // A zero length gives zero rounds and an empty array without any further reads.
            int startOffset = 2;
            byte[] offset = NfcUtils.intTo4Bytes(startOffset);
            responseAll = new byte[nNdefLen];
            for (int i = 0; i < round; i++) {
                if (i == round - 1) {
                    if (remain > 0) {
                        // The cast keeps only the low 8 bits of the chunk length sent as Le.
                        responseApdu = ReadBinary(offset[2], offset[3], (byte) remain);
                        System.arraycopy(responseApdu, 0, responseAll, i * nMax, remain);
                    } else {
                        responseApdu = ReadBinary(offset[2], offset[3], (byte) nMax);
                        System.arraycopy(responseApdu, 0, responseAll, i * nMax, nMax);
                    }
                } else {
                    responseApdu = ReadBinary(offset[2], offset[3], (byte) nMax);
                    System.arraycopy(responseApdu, 0, responseAll, i * nMax, nMax);
                }
                // Bytes 2 and 3 of the four-byte offset serve as P1 and P2, so the offset advances
                // by nMax after each read.
                int nOffset = NfcUtils.bytesToInt(offset, 0);
                nOffset = nOffset + nMax;
                LOGGER.debug("READ NDEF: " + Hex.bytesToHexString(responseApdu));
                offset = NfcUtils.intTo4Bytes(nOffset);
            }
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
        return responseAll;
    }

    /**
     * Selects the file, then writes ndef through UpdateBinary in chunks of at most maxWrite bytes,
     * starting at offset 0, not 2. The first two bytes written therefore sit where readNdefSize
     * and ReadNdefFile read the length.
     */
    @Override
    public void WriteNdefFile(byte[] ndef, byte[] fid, byte[] maxWrite) throws T4TConnectionException {

        try {
            LOGGER.debug("NDEF: " + Hex.bytesToHexString(ndef));
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();

            selectFileISO[5] = fid[0];
            selectFileISO[6] = fid[1];
            LOGGER.debug("Select File");
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectFileISO);
            if (!Hex.toHexString(responseApdu).equals("9000"))
                throw new T4TConnectionException(responseApdu);

            int nNdefLen = ndef.length;
            byte[] intValue = new byte[4];
            intValue[0] = 0;
            intValue[1] = 0;
            intValue[2] = maxWrite[0];
            intValue[3] = maxWrite[1];
            int nMaxWrite = NfcUtils.bytesToInt(intValue, 0);
            // For 130 bytes and maxWrite 52 there are 3 rounds, at offsets 0, 52 and 104 with
            // lengths 52, 52 and 26. An empty ndef selects the file and writes nothing.
            int round = nNdefLen / nMaxWrite;
            int remain = nNdefLen % nMaxWrite;

            if (remain > 0)
                round++;
            byte[] offset = null, data = null;
            for (int i = 0; i < round; i++) {
                offset = NfcUtils.intTo4Bytes(nMaxWrite * i);
                if (i == round - 1) {
                    if (remain == 0) {
                        data = new byte[nMaxWrite];
                        System.arraycopy(ndef, i * nMaxWrite, data, 0, nMaxWrite);
                    } else {
                        data = new byte[remain];
                        System.arraycopy(ndef, i * nMaxWrite, data, 0, remain);
                    }
                } else {
                    data = new byte[nMaxWrite];
                    System.arraycopy(ndef, i * nMaxWrite, data, 0, nMaxWrite);
                }
                // A failure from UpdateBinary propagates unchanged, and the chunks already sent
                // stay written.
                UpdateBinary(offset[2], offset[3], data.length, data);
            }

        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("NFCReaderException");
        }
    }

    /**
     * Sends one prefixed command and then the same follow-up command twice, storing the three
     * replies in a DesfireVersion in the order received; none of the replies is checked.
     */
    public DesfireVersion GetVersion() throws T4TConnectionException {
        try {
            DesfireVersion version = new DesfireVersion();
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] getVersionApdu = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x01, 0x60};
            byte[] firstFrame = jalleviaReader.exchangeAPDU(getVersionApdu);
            getVersionApdu = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x01, (byte) 0xAF};
            byte[] secondFrame = jalleviaReader.exchangeAPDU(getVersionApdu);
            byte[] thirdFrame = jalleviaReader.exchangeAPDU(getVersionApdu);

            version.setFirstFrame(firstFrame);
            version.setSecondFrame(secondFrame);
            version.setThirdFrame(thirdFrame);

            return version;
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.getMessage());
        }
    }

    /**
     * Reads the CC to find the NDEF file's FID and maximum write size. It then builds a three-byte
     * array, first byte 0xD0 and the rest zero, pads it with NdefUtil.attachPadding for Type 4 and
     * writes it into that file with WriteNdefFile.
     */
    public void FormatNdef() throws T4TConnectionException {
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            SelectApplication();
            byte[] res = ReadCCFile();
            CapabilityContainerType4 cc = new CapabilityContainerType4();
            Type4Util.analysisCC(cc, res);
            byte[] ndef = new byte[3];
            ndef[0] = (byte) 0xD0;
            WriteNdefFile(NdefUtil.attachPadding(ndef, Tag.NFC_FORUM_TYPE_4), cc.getNdefFID(), cc.getnMaxWrite());
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Reads fileLen bytes of the currently selected file from offset 2 in chunks of nMax; it
     * neither opens the reader nor selects a file. Its only caller passes nMax equal to fileLen,
     * so a single ReadBinary does the whole read.
     */
    private byte[] readFile(int fileLen, int nMax) throws T4TConnectionException {

        int round = fileLen / nMax;
        int remain = fileLen % nMax;
        if (remain > 0)
            round++;
        int startOffset = 2;
        byte[] offset = NfcUtils.intTo4Bytes(startOffset);
        byte[] responseAll = new byte[fileLen];
        byte[] responseApdu = null;
        for (int i = 0; i < round; i++) {
            if (i == round - 1) {
                if (remain > 0) {
                    responseApdu = ReadBinary(offset[2], offset[3], (byte) remain);
                    System.arraycopy(responseApdu, 0, responseAll, i * nMax, remain);
                } else {
                    responseApdu = ReadBinary(offset[2], offset[3], (byte) nMax);
                    System.arraycopy(responseApdu, 0, responseAll, i * nMax, nMax);
                }
            } else {
                responseApdu = ReadBinary(offset[2], offset[3], (byte) nMax);
                System.arraycopy(responseApdu, 0, responseAll, i * nMax, nMax);
            }
            offset = NfcUtils.intTo4Bytes(startOffset + nMax);
        }
        return responseAll;
    }

    /**
     * Selects the application with the prefixed command and writes the low 8 bits of fileNum into
     * byte 6 of GET_FILE_SETTINGS. When the reply starts with 0000 and ends with 9000, it returns
     * the reply without its first two and last two bytes.
     */
    public byte[] GetFileSetting(int fileNum) throws T4TConnectionException {
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectApplication);
            if (!Hex.toHexString(responseApdu).equals("00009000"))
                throw new T4TConnectionException(responseApdu);
            GET_FILE_SETTINGS[6] = (byte) fileNum;
            responseApdu = jalleviaReader.exchangeAPDU(GET_FILE_SETTINGS);
            if (Hex.toHexString(responseApdu).startsWith("0000")
                    && Hex.toHexString(responseApdu).endsWith("9000")) {
                return Arrays.copyOfRange(responseApdu, 2, responseApdu.length - 2);
            } else
                throw new T4TConnectionException(responseApdu);
        } catch (Exception e) {
            throw new T4TConnectionException(e.toString());
        }
    }

    public void authenticate() throws T4TConnectionException {
        LOGGER.debug("authenticate");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(authenticate1);
            // The first reply must be 12 bytes (24 hex characters); copyOfRange drops two leading
            // and two trailing bytes and keeps the 8 in between.
            if (Hex.toHexString(responseApdu).length() != 24) {
                throw new T4TConnectionException(responseApdu);
            }
            byte[] enkRnb = Arrays.copyOfRange(responseApdu, 2, responseApdu.length
                    - 2);
            // The decrypted 8 bytes are rotated left by one before being sent back.
            byte[] RnB = TDESManager.decrypt(enkRnb);
            // RnB rotated left by one byte
            byte[] RnB_ = new byte[8];
            for (int i = 0; i < 8; i++) {
                if (i == 7) {
                    RnB_[i] = RnB[0];
                } else {
                    RnB_[i] = RnB[i + 1];
                }
            }
            byte[] RnA = new byte[8];
            // RnA is 8 fresh random bytes, placed before the rotated value to form the 16-byte
            // block that is encrypted.
            new SecureRandom().nextBytes(RnA);
            byte[] RnAnRnB_ = new byte[16];
            System.arraycopy(RnA, 0, RnAnRnB_, 0, 8);
            System.arraycopy(RnB_, 0, RnAnRnB_, 8, 8);
            byte[] encRnAnRnB_ = TDESManager.encrypt(RnAnRnB_);
            // The second command is authenticate2's six-byte header followed by the 16 encrypted
            // bytes, 22 bytes in all; header byte 4, 0x11 = 17, matches the bytes after it.
            byte[] auth2 = new byte[22];
            System.arraycopy(authenticate2, 0, auth2, 0, 6);
            System.arraycopy(encRnAnRnB_, 0, auth2, 6, 16);
            responseApdu = jalleviaReader.exchangeAPDU(auth2);
            // The reply is accepted when it starts with 0000; the rest of it is not used.
            if (!Hex.toHexString(responseApdu).startsWith("0000"))
                throw new T4TConnectionException(responseApdu);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("DeviceException");
        } catch (Exception e) {
            throw new T4TConnectionException(e.toString());
        }
    }

    /**
     * Sends the fixed formatPicc command and requires exactly 00009000.
     */
    public void formatPicc() throws T4TConnectionException {

        LOGGER.debug("formatPicc");
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();

            byte[] responseApdu = jalleviaReader.exchangeAPDU(formatPicc);
            if (!Hex.toHexString(responseApdu).equals("00009000")) {
                throw new T4TConnectionException(responseApdu);
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException("DeviceException");
        }
    }

    /**
     * Selects the application with the prefixed command. If the reply is 00A09000, it creates the
     * application and selects again, each step needing 00009000; any other select reply goes on
     * unchecked. It then creates the CC file, accepting 00009000 or 00DE9000, and writes a fixed
     * body whose bytes 24 and 25 depend on cc.
     */
    public void formatCC(int cc) throws T4TConnectionException {
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectApplication);
            String res = Hex.toHexString(responseApdu);
            if (res.equals("00A09000")) {
                responseApdu = jalleviaReader.exchangeAPDU(createApplication);
                res = Hex.toHexString(responseApdu);
                System.out.println(res);
                if (res.equals("00009000")) {
                    responseApdu = jalleviaReader.exchangeAPDU(selectApplication);
                    res = Hex.toHexString(responseApdu);
                    if (!res.equals("00009000")) {
                        throw new T4TConnectionException(responseApdu);
                    }
                } else
                    throw new T4TConnectionException(responseApdu);
            }

            responseApdu = jalleviaReader.exchangeAPDU(createCCFile);
            res = Hex.toHexString(responseApdu);
            if (!res.equals("00009000") && !res.equals("00DE9000"))
                throw new T4TConnectionException(responseApdu);

            // cc 5, 6 and 7 give 0x07/0x00, 0x0E/0xDE and 0x1E/0x00; other values leave both zero.
            // This mapping differs from the one formatNdef and CreateNDEFFile use for the same
            // codes.
            byte sizeA = 0, sizeB = 0;
            switch (cc) {
                case 0x05:
                    sizeA = 0x07;
                    sizeB = 0;
                    break;
                case 0x06:
                    sizeA = 0x0E;
                    sizeB = (byte) 0xDE;
                    break;
                case 0x07:
                    sizeA = 0x1E;
                    sizeB = 0x00;
                    break;
            }
            // Byte 4 is 0x17 = 23, the count of bytes after it in this 28-byte command.
            byte[] writeCCFile = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x17,
                    0x3D, 0x01, 0x00, 0x00, 0x00, 0x0F, 0x00, 0x00, 0x00,
                    0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06, (byte) 0xE1,
                    0x04, sizeA, sizeB, 0x00, 0x00};

            responseApdu = jalleviaReader.exchangeAPDU(writeCCFile);
            res = Hex.toHexString(responseApdu);
            if (!res.equals("00009000"))
                throw new T4TConnectionException(responseApdu);
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException(ex.toString());
        }
    }

    /**
     * Creates the NDEF file inside an application that must already exist, then sends
     * writeNDEFFile unchanged. A select reply of 00A09000, the case formatCC handles by creating
     * the application, makes this method throw, so the application has to be set up first, for
     * example by formatCC.
     */
    public void formatNdef(int cc) throws T4TConnectionException {
        try {
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();
            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectApplication);
            String res = Hex.toHexString(responseApdu);
            if (res.equals("00A09000")) {
                throw new T4TConnectionException(responseApdu);
            }

            // Same code-to-bytes mapping as CreateNDEFFile; for cc 7, bytes 13 and 14 become 0x1E
            // and 0x00.
            byte sizeA = 0, sizeB = 0;
            switch (cc) {
                case 0x05:
                    sizeA = 0x08;
                    sizeB = 0;
                    break;
                case 0x06:
                    sizeA = 0x10;
                    sizeB = 0;
                    break;
                case 0x07:
                    sizeA = 0x1E;
                    sizeB = 0x00;
                    break;
            }
            byte[] createNdefFileBytes = new byte[]{(byte) 0xFE, 0x61, (byte) 0xFE, (byte) 0xFE, 0x0A,
                    (byte) 0xCD, 0x02, 0x04, (byte) 0xE1, 0x00, (byte) 0xEE, (byte) 0xEE, 0x00, sizeA, sizeB};
            responseApdu = jalleviaReader.exchangeAPDU(createNdefFileBytes);
            res = Hex.toHexString(responseApdu);
            // 000E9000 is rejected explicitly; after that, only 00009000 or 00DE9000 allow the
            // write step.
            if (res.equals("000E9000")) {
                throw new T4TConnectionException(responseApdu);
            }
            if (!res.equals("00009000") && !res.equals("00DE9000"))
                throw new T4TConnectionException(responseApdu);

            responseApdu = jalleviaReader.exchangeAPDU(writeNDEFFile);
            res = Hex.toHexString(responseApdu);
            if (!res.equals("00009000")) {
                throw new T4TConnectionException(responseApdu);
            }
        } catch (NFCReaderException ex) {
            throw new T4TConnectionException(ex.toString());
        }
    }

    /**
     * Sends the ISO-style command 00 B0 P1 P2 Le and returns the first reply ending in 9000
     * without those two bytes. A reader exception stops the retries at once; if no reply succeeds,
     * the exception has an empty message. It does not open or connect the reader.
     */
    @Override
    public byte[] ReadBinary(int p1, int p2, int le) throws T4TConnectionException {
        byte[] res = null;
        try {
            // up to five attempts until the card answers 9000
            for (int i = 0; i < 5; i++) {
                res = jalleviaReader.exchangeAPDU(new byte[]{0x00, (byte) 0xB0, (byte) p1,
                        (byte) p2, (byte) le});
                if (Hex.bytesToHexString(res).endsWith("9000")) {
                    break;
                }
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.toString());
        }
        if (res != null && Hex.bytesToHexString(res).endsWith("9000")) {
            return Arrays.copyOfRange(res, 0, res.length - 2);
        } else
            throw new T4TConnectionException("");
    }


    /**
     * Builds 00 D6 P1 P2 Lc followed by data and retries in the same way as ReadBinary, returning
     * on the first reply ending in 9000. lc is written as given, not taken from data; every caller
     * here passes data.length, and the cast keeps its low 8 bits.
     */
    @Override
    public void UpdateBinary(int p1, int p2, int lc, byte[] data) throws T4TConnectionException {
        byte[] res = null;
        byte[] apdu = new byte[5 + data.length];
        apdu[0] = 0X00;
        apdu[1] = (byte) 0xd6;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) lc;
        System.arraycopy(data, 0, apdu, 5, data.length);
        try {
            for (int i = 0; i < 5; i++) {
                res = jalleviaReader.exchangeAPDU(apdu);
                if (Hex.bytesToHexString(res).endsWith("9000")) {
                    break;
                }
            }
        } catch (NFCReaderException e) {
            throw new T4TConnectionException(e.toString());
        }
        if (res != null && Hex.bytesToHexString(res).endsWith("9000")) {
            return;
        } else
            throw new T4TConnectionException("");
    }

    /**
     * Selects the CC file with the ISO-style command and writes all of cc from offset 0 in one
     * UpdateBinary, so cc must fit in a single command; nothing is split into chunks as in
     * WriteNdefFile.
     */
    public void WriteCCFile(byte[] cc) throws T4TConnectionException {
        try {
            LOGGER.debug("CC: " + Hex.bytesToHexString(cc));
            jalleviaReader.open();
            jalleviaReader.connectNfcDevice();

            byte[] responseApdu = jalleviaReader.exchangeAPDU(selectCCFileISO);
            if (!Hex.toHexString(responseApdu).equals("9000"))
                throw new T4TConnectionException(responseApdu);
            UpdateBinary(0x00, 0x00, cc.length, cc);

        } catch (NFCReaderException ex) {
            throw new T4TConnectionException("NFCReaderException");
        }
    }

}
