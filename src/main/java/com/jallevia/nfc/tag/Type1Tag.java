/*
 * Models a Type 1 tag: header ROM bytes, two UID parts, capability container, NDEF bytes and two
 * lock bytes, built either from a raw read-all dump or from parts. Every tag write goes through a
 * T1TConnection as single-byte WriteEraseByte(block, offset, value) calls, each sequence preceded
 * by RID. The CC sits at block 1 offsets 0 to 3, NDEF starts at block 1 offset 4 and continues
 * from block 2, and the lock bytes go to block 14. Format writes a blank layout directly, while
 * the base Update calls the protected hooks.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.connection.exception.T1TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.nfc.utils.NfcUtils;
import com.jallevia.utils.Hex;

import java.io.ByteArrayInputStream;

import org.apache.log4j.Logger;

public class Type1Tag extends Tag {

    private static Logger LOGGER = Logger.getLogger(Type1Tag.class);
    private byte hr0;
    private byte hr1;
    private byte[] uid1;
    private byte[] uid2;
    private byte lock0;
    private byte lock1;
    private CapabilityContainer capabilityContainer;
    private byte manufactureByte;

    public Type1Tag() {
    }

    /**
     * Fills the fields from a read-all dump; the lock bytes come from the caller, not the dump.
     */
    public Type1Tag(byte[] readAll, byte lock0, byte lock1) {
        this.parseReadAll(readAll, lock0, lock1);
    }

    public Type1Tag(byte hr0, byte hr1, byte[] uid1, byte[] uid2, CapabilityContainer cc, byte[] ndef, byte lock0, byte lock1) {
        super(ndef);
        this.hr0 = hr0;
        this.hr1 = hr1;
        this.uid1 = uid1;
        this.uid2 = uid2;
        this.lock0 = lock0;
        this.lock1 = lock1;
        this.capabilityContainer = cc;
    }

    /**
     * This form takes a connection but no lock bytes, so lock0 and lock1 stay 0 and UpdateLock
     * would write zeros unless SetLock0 and SetLock1 are called first.
     */
    public Type1Tag(byte hr0, byte hr1, byte[] uid1, byte[] uid2, CapabilityContainer cc, byte[] ndef, T1TConnection connection) {
        super(ndef);
        this.hr0 = hr0;
        this.hr1 = hr1;
        this.uid1 = uid1;
        this.uid2 = uid2;
        this.capabilityContainer = cc;
        this.connection = connection;
    }

    public CapabilityContainer GetCapabilityContainer() {
        return this.capabilityContainer;
    }

    public void SetCapabilityContainer(CapabilityContainer capabilityContainer) {
        this.capabilityContainer = capabilityContainer;
    }

    /**
     * The dump is read in order: byte 0 hr0, byte 1 hr1, bytes 2 to 7 uid1, bytes 8 and 9 uid2,
     * bytes 10 to 13 CC, then readAll.length - 14 data bytes, which is 106 for a 120-byte dump.
     * Any exception is caught and dropped; since the setters run only after every read, a failed
     * parse leaves all fields unchanged.
     */
    private void parseReadAll(byte[] readAll, byte lock0, byte lock1) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(readAll);

            // Header ROM bytes and UID
            byte hr0 = (byte) bais.read();
            byte hr1 = (byte) bais.read();

            byte[] uid1 = NfcUtils.getBytesFromStream(6, bais);
            byte[] uid2 = NfcUtils.getBytesFromStream(2, bais);

            byte[] cc = NfcUtils.getBytesFromStream(4, bais);

            // Get Content
            byte[] data = NfcUtils.getBytesFromStream(readAll.length - 14, bais);
            // Get NDEF and analyze it
            byte[] ndefTlv = NdefUtil.analysisNdefTlv(data);

            CapabilityContainer capabilityContainer = new CapabilityContainer(cc[0], cc[1], cc[2], cc[3]);
            LOGGER.debug("CC: " + Hex.bytesToHexString(cc));

            this.SetHr0(hr0);
            this.SetHr1(hr1);
            this.SetUid1(uid1);
            this.SetUid2(uid2);
            this.SetCapabilityContainer(capabilityContainer);
            this.SetNdef(ndefTlv);

            this.SetLock0(lock0);
            this.SetLock1(lock1);

        } catch (Exception e) {

        }
    }

    public byte GetHr0() {
        return this.hr0;
    }

    public void SetHr0(byte hr0) {
        this.hr0 = hr0;
    }

    public byte GetHr1() {
        return this.hr1;
    }

    public void SetHr1(byte hr1) {
        this.hr1 = hr1;
    }

    public byte[] GetUid1() {
        return this.uid1;
    }

    public void SetUid1(byte[] uid1) {
        this.uid1 = uid1;
    }

    public byte[] GetUid2() {
        return this.uid2;
    }

    public void SetUid2(byte[] uid2) {
        this.uid2 = uid2;
    }

    public byte GetLock0() {
        return this.lock0;
    }

    public void SetLock0(byte lock0) {
        this.lock0 = lock0;
    }

    public byte getManufactureByte() {
        return this.manufactureByte;
    }

    public void setManufactureByte(byte manufactureByte) {
        this.manufactureByte = manufactureByte;
    }

    public byte GetLock1() {
        return this.lock1;
    }

    public void SetLock1(byte lock1) {
        this.lock1 = lock1;
    }

    @Override
    public void Format() throws ConnectionException {
        // The connection must be set and must be a T1TConnection, since the cast below throws
        // otherwise.
        if (this.connection == null) {
            throw new ConnectionException("");
        }

        T1TConnection t1tConnection = (T1TConnection) this.connection;
        if (this.capabilityContainer == null) {
            // not read yet (GetTag without the info level): Format sets each of its bytes below
            this.capabilityContainer = new CapabilityContainer((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }

        try {
            t1tConnection.RFPollingStop();
            // Polling is stopped and the card identified before writing; updateCc issues its own
            // RID as well.
            t1tConnection.RID();

            // Update the CC block
            updateCc((byte) 0xE1, (byte) 0x10, (byte) 0x0e, (byte) 0x00);

            // Update the NDEF block
            t1tConnection.WriteEraseByte(1, 4, (byte) 0x03);
            // Offsets 4 to 7 of block 1 are where updateNdef puts the first four NDEF bytes, so
            // with the 0x03 above this writes the same four bytes Type2Tag writes at block 4.
            t1tConnection.WriteEraseByte(1, 5, (byte) 0x00);
            t1tConnection.WriteEraseByte(1, 6, (byte) 0xFE);
            t1tConnection.WriteEraseByte(1, 7, (byte) 0x00);

            // The in-memory CC takes the written values only after every write succeeds, so
            // IsWritable then sees the magic number 0xE1; if a write fails it keeps its earlier or
            // zero bytes.
            this.capabilityContainer.setNdefMagicNumber((byte) 0xE1);
            this.capabilityContainer.setVersionNumber((byte) 0x10);
            this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x0e);
            this.capabilityContainer.setReadAndWriteAccess((byte) 0x00);
        } catch (T1TConnectionException e) {
            // A T1TConnectionException is rethrown as a new one with an empty message, and the
            // finally block restarts polling in every case.
            throw new T1TConnectionException("");
        } finally {
            t1tConnection.RFPollingStart();
        }
    }

    /**
     * Writes the four CC bytes to block 1 offsets 0 to 3 in argument order, after an RID.
     */
    private void updateCc(byte ndefMagicNumber, byte versionNo, byte ptms, byte rwa) throws T1TConnectionException {
        if (this.connection == null) {
            throw new T1TConnectionException("");
        }

        T1TConnection t1tConnection = (T1TConnection) this.connection;

        try {
            t1tConnection.RID();
            t1tConnection.WriteEraseByte(1, 0, ndefMagicNumber);
            t1tConnection.WriteEraseByte(1, 1, versionNo);
            t1tConnection.WriteEraseByte(1, 2, ptms);
            t1tConnection.WriteEraseByte(1, 3, rwa);
        } catch (T1TConnectionException e) {
            throw new T1TConnectionException("");
        }

    }

    /**
     * Pads the NDEF bytes for Type 1 and writes them one byte at a time: indexes 0 to 3 go to
     * block 1 offsets 4 to 7, and each later index i goes to block 2 + (i - 4) / 8 at offset (i -
     * 4) % 8. For example i = 3 lands at block 1 offset 7, i = 11 at block 2 offset 7, and i = 12
     * at block 3 offset 0.
     */
    private void updateNdef(byte[] ndef)  throws T1TConnectionException {
        if (this.connection == null) {
            throw new T1TConnectionException("");
        }

        T1TConnection t1tConnection = (T1TConnection) this.connection;

        try {
            t1tConnection.RID();
            ndef = NdefUtil.attachPadding(ndef, NFC_FORUM_TYPE_1);

            for (int i = 0; i < ndef.length; i++) {
                if (i != 0 && i != 1 && i != 2 && i != 3) {
                    int block = (i - 4) / 8;
                    int offset = (i - 4) % 8;
                    t1tConnection.WriteEraseByte(2 + block, offset, ndef[i]);
                } else {
                    t1tConnection.WriteEraseByte(1, 4 + i, ndef[i]);
                }
            }
        } catch (T1TConnectionException e) {
            throw new T1TConnectionException("");
        }

    }

    /**
     * Needs a CC already set, read from the tag or built by Format, and writes its current four
     * values back to the tag.
     */
    @Override
    protected void UpdateCapabilityContainer() throws T1TConnectionException {
        if (this.connection == null) {
            throw new T1TConnectionException("");
        }

        if (this.capabilityContainer == null) {
            throw new T1TConnectionException("");
        }

        T1TConnection t1tConnection = (T1TConnection) this.connection;

        try {
            t1tConnection.RID();

            updateCc(this.capabilityContainer.getNdefMagicNumber(), this.capabilityContainer.getVersionNumber(), this.capabilityContainer.getPhysicalTagMemorySize(), this.capabilityContainer.getReadAndWriteAccess());

        } catch (T1TConnectionException e) {
            throw new T1TConnectionException("");
        }

    }

    /**
     * Writes whatever GetNdef currently returns, so SetNdef must be called with the new bytes
     * before Update.
     */
    @Override
    protected void UpdateNdef() throws ConnectionException {
        if (this.connection == null) {
            throw new T1TConnectionException("");
        }

        try {
            this.updateNdef(this.GetNdef());
        } catch (T1TConnectionException e) {
            throw new T1TConnectionException("");
        }

    }

    /**
     * Writes lock0 and lock1 to offsets 0 and 1 of block 14.
     */
    @Override
    protected void UpdateLock() throws ConnectionException {
        if (this.connection == null) {
            throw new ConnectionException("");
        }

        T1TConnection t1tConnection = (T1TConnection) this.connection;

        try {
            t1tConnection.RID();
            t1tConnection.WriteEraseByte(14, 0, this.lock0);
            t1tConnection.WriteEraseByte(14, 1, this.lock1);
        } catch (T1TConnectionException e) {
            throw new T1TConnectionException("");
        }
    }

    /**
     * Writable only when NDEF bytes and a CC are present, the CC magic number is 0xE1, and the
     * padded NDEF fits the size CapabilityContainer derives from the CC for Type 1; the access
     * byte and the connection are not checked.
     */
    @Override
    public boolean IsWritable() {
        if (this.GetNdef() == null) {
            return false;
        }

        if (this.GetCapabilityContainer() == null) {
            return false;
        }

        if (this.capabilityContainer.getNdefMagicNumber() != (byte) 0xE1) {
            return false;
        }

        int physicalTagMemorySize = this.capabilityContainer.getPhysicalTagMemorySize(NFC_FORUM_TYPE_1);
        byte[] tmpNdef = NdefUtil.attachPadding(this.GetNdef(), NFC_FORUM_TYPE_1);

        if (tmpNdef.length > physicalTagMemorySize) {
            return false;
        }

        return true;
    }
}
