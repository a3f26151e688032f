/*
 * Writes NDEF data and its attribute information block to a Type 3 tag over a T3TConnection. The
 * AttributeInformation held here is shared state. UpdateNdef and Format first rewrite its Ln and
 * checksum fields, then updateCc serialises it into the 16-byte block 0. The NDEF bytes go into
 * the blocks that follow, from block 1 on. Errors inside the two write helpers are rethrown as
 * T3TConnectionException with an empty message.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.exception.T2TConnectionException;
import com.jallevia.nfc.connection.exception.T3TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.AttributeInformation;
import com.jallevia.nfc.utils.NfcUtils;

public class Type3Tag extends Tag {
    /**
     * Two-byte service codes passed to T3TConnection.Update; every Update call in this class uses
     * the read-and-write one.
     */
    public final static byte[] SERVICE_CODE_READ_ONLY = {(byte) (0x0b), (byte) 0x00};
    public final static byte[] SERVICE_CODE_READ_AND_Writeable = {(byte) (0x09), (byte) 0x00};

    /**
     * Shared by updateCc, updateAttributeBlock and calculateCheckSum. It must be set, by
     * constructor or setter, before any write, and updateAttributeBlock changes its Ln and
     * checksum in place.
     */
    private AttributeInformation attributeInformation;

    public Type3Tag() {
        super();
    }

    public Type3Tag(byte[] tlv, AttributeInformation attributeInformation) {
        super(tlv);
        this.attributeInformation = attributeInformation;
    }

    public AttributeInformation GetAttributeInformation() {
        return attributeInformation;
    }

    public void setAttributeInformation(AttributeInformation attributeInformation) {
        this.attributeInformation = attributeInformation;
    }

    @Override
    protected void UpdateCapabilityContainer() throws ConnectionException {
        // Both checks fail with an empty-message ConnectionException before anything is sent to
        // the tag.
        if (connection == null){
            throw new ConnectionException("");
        }
        if(attributeInformation == null){
            throw new ConnectionException("");
        }
        try {
            updateCc(attributeInformation);
        } catch (T2TConnectionException e) {
            throw new T2TConnectionException("");
        }
    }

    private void updateCc(AttributeInformation attributeInformation) throws ConnectionException {
        if(connection == null){
            throw new ConnectionException("");
        }
        // A connection of another type makes this cast throw ClassCastException, which the catch
        // below turns into T3TConnectionException.
        T3TConnection conn = (T3TConnection) connection;

        try {
            int index = 0;
            // Fields go in attribute block order: version, Nbr, Nbw, Nmaxb, four reserved bytes,
            // Write_F, RW_Flag, Ln, checksum. A getter array shorter than that raises an exception
            // that is rethrown below.
            byte[] cc = new byte[16];
            cc[index++] = attributeInformation.getVersion();
            cc[index++] = attributeInformation.getNbRead();
            cc[index++] = attributeInformation.getNbWrite();
            cc[index++] = attributeInformation.getnMaxB()[0];
            cc[index++] = attributeInformation.getnMaxB()[1];
            cc[index++] = attributeInformation.getUnused()[0];
            cc[index++] = attributeInformation.getUnused()[1];
            cc[index++] = attributeInformation.getUnused()[2];
            cc[index++] = attributeInformation.getUnused()[3];
            cc[index++] = attributeInformation.getWriteF();
            cc[index++] = attributeInformation.getRwFlag();
            cc[index++] = attributeInformation.getLn()[0];
            cc[index++] = attributeInformation.getLn()[1];
            cc[index++] = attributeInformation.getLn()[2];
            cc[index++] = attributeInformation.getCheckSum()[0];
            cc[index++] = attributeInformation.getCheckSum()[1];
            // The attribute block is written to block 0, which is why updateNdef starts the data
            // at block 1.
            conn.Update(SERVICE_CODE_READ_AND_Writeable,0,cc);
        }catch (Exception e){
            throw new T3TConnectionException("");
        }
    }

    @Override
    protected void UpdateNdef() throws ConnectionException {
        if(connection == null){
            throw new ConnectionException("");
        }
        try {
            byte[] ndef = GetNdef();
            // With no NDEF set nothing is written, not even the attribute block.
            if(ndef == null) return;
            // Order matters: Ln and the checksum are refreshed first so that the block written by
            // updateCc describes the data that follows. A null attributeInformation fails here
            // with a NullPointerException, which is rethrown as T3TConnectionException.
            updateAttributeBlock(ndef.length);
            updateCc(attributeInformation);
            updateNdef(ndef);
        }catch (Exception e){
            throw new T3TConnectionException("");
        }
    }

    private void updateAttributeBlock(int length) {
        // Ln keeps the last three of the four bytes from intTo4Bytes, the same layout getNdefSize
        // reads back behind a zero byte.
        byte[] ln = NfcUtils.intTo4Bytes(length);
        attributeInformation.setLn(new byte[]{ln[1],ln[2],ln[3]});

        // The checksum has to be computed after Ln is set, because Ln is part of the sum; only the
        // last two bytes of the sum are stored.
        int checkSum = calculateCheckSum();
        byte[] b = NfcUtils.intTo4Bytes(checkSum);
        attributeInformation.setCheckSum(new byte[]{b[2],b[3]});
    }

    private int calculateCheckSum() {
        // Sums bytes 0 to 13 as unsigned values; the 0xFF mask stops bytes above 0x7F from adding
        // as negatives. For example, version 0x10, Nbr 4, Nbw 1, Nmaxb 00 0D, RW_Flag 1 and Ln 00
        // 00 20 give 16+4+1+13+1+32 = 67. The largest possible sum, 14 × 255 = 3570, fits in two
        // bytes.
        int crc = 0;
        crc += 0x000000FF & attributeInformation.getVersion();
        crc += 0x000000FF & attributeInformation.getNbRead();
        crc += 0x000000FF & attributeInformation.getNbWrite();
        crc += 0x000000FF & attributeInformation.getnMaxB()[0];
        crc += 0x000000FF & attributeInformation.getnMaxB()[1];
        crc += 0x000000FF & attributeInformation.getUnused()[0];
        crc += 0x000000FF & attributeInformation.getUnused()[1];
        crc += 0x000000FF & attributeInformation.getUnused()[2];
        crc += 0x000000FF & attributeInformation.getUnused()[3];
        crc += 0x000000FF & attributeInformation.getWriteF();
        crc += 0x000000FF & attributeInformation.getRwFlag();
        crc += 0x000000FF & attributeInformation.getLn()[0];
        crc += 0x000000FF & attributeInformation.getLn()[1];
        crc += 0x000000FF & attributeInformation.getLn()[2];

        return crc;
    }

    @Override
    protected void UpdateLock() throws ConnectionException {
    }

    private void updateNdef(byte[] ndef) throws ConnectionException {

        if (connection == null) {
            throw new ConnectionException("");
        }

        T3TConnection t3tConnection = (T3TConnection) connection;

        try {
            if (ndef == null) {
                return;
            }

            // number of 16-byte blocks needed
            int block = 1;
            // Example: 40 bytes give size 2 with 8 left over, so size becomes 3. Blocks 1 and 2
            // get 16 bytes each and block 3 gets the last 8. An empty array gives size 0 and
            // writes nothing.
            int size = ndef.length / 16;
            int lastBlockLenth = ndef.length % 16;
            if (lastBlockLenth > 0) {
                size++;
            }

            byte[] data = null;
            for (int i = 0; i < size; i++) {
                // last block
                if (i == size - 1) {
                    if (lastBlockLenth == 0) {
                        data = new byte[16];
                        System.arraycopy(ndef, i * 16, data, 0, 16);
                        t3tConnection.Update(SERVICE_CODE_READ_AND_Writeable, block++, data);
                    } else {
                        // A partial last block is sent with only its remaining bytes, not padded
                        // to 16.
                        data = new byte[lastBlockLenth];
                        System.arraycopy(ndef, i * 16, data, 0, lastBlockLenth);
                        t3tConnection.Update(SERVICE_CODE_READ_AND_Writeable, block++, data);
                    }
                } else {
                    data = new byte[16];
                    System.arraycopy(ndef, i * 16, data, 0, 16);
                    t3tConnection.Update(SERVICE_CODE_READ_AND_Writeable, block++, data);
                }
            }
        } catch (Exception e) {
            throw new T3TConnectionException("");
        }
    }

    @Override
    public boolean IsWritable() {
        if (this.GetNdef() == null) {
            return false;
        }

        if (this.attributeInformation == null) {
            return false;
        }

        // Compares the raw NDEF length with Nmaxb × 16; a message exactly at the limit still
        // counts as writable.
        if (this.GetNdef().length > this.attributeInformation.getNdefMaxSize()) {
            return false;
        }

        return true;
    }

    @Override
    public void Format() throws ConnectionException {
        if(connection == null){
            throw new ConnectionException("");
        }
        try {
            // Polling is stopped for the write and restarted in finally, whether the write
            // succeeds or throws.
            connection.RFPollingStop();
            // Formatting sets Ln to 0, recomputes the checksum and rewrites block 0; the data
            // blocks are left as they are.
            updateAttributeBlock(0);
            updateCc(attributeInformation);
        } catch (T3TConnectionException e){
            throw new T3TConnectionException("");
        }finally {
            connection.RFPollingStart();
        }
    }
}
