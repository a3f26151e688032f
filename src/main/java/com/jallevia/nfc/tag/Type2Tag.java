/*
 * Models a Type 2 tag: a type code, capability container, three UID parts and the NDEF bytes held
 * by the base class. Tag memory is reached through a T2TConnection in four-byte blocks: the CC is
 * in block 3, the lock bytes in bytes 2 and 3 of block 2, and NDEF data starts at block 4. CC and
 * lock writes read the block first and change only their bytes, while NDEF writes overwrite whole
 * blocks. Format picks CC values by type code; the base Update calls the protected hooks.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.T2TConnection;
import com.jallevia.nfc.connection.exception.T2TConnectionException;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.CapabilityContainer;
import com.jallevia.nfc.tag.utils.NdefUtil;
import com.jallevia.utils.Hex;

import org.apache.log4j.Logger;

public class Type2Tag extends Tag {
    private static Logger LOGGER = Logger.getLogger(Type2Tag.class);
    /**
     * Type codes compared against the type field in Format to choose the CC values.
     */
    public static final int NXP_TYPE_MIFARE_ULTRALIGHT = 0x01; //NXP MIFARE ultralight card
    public static final int NXP_TYPE_MIFARE_ULTRALIGHT_C = 0x02; //NXP MIFARE ultralight C card
    public static final int NXP_TYPE_NTAG_203 = 0x03; //NXP NTAG203 tag
    public static final int INFINEON_TYPE_SLE_66R01P = 0x34; // INFINEON SLE 66R01P card
    public static final int INFINEON_TYPE_SLE_66R32P = 0x20; // INFINEON SLE 66R32P card
    public static final int INFINEON_TYPE = 0x05; //Infineon tag
    public static final int KOVIO_2Kb = 0x37; //Kovio 2Kb tag
    /**
     * Type code set by SetType; a value matching none of the cases leaves Format writing no CC.
     */
    private int type;
    private CapabilityContainer capabilityContainer;
    private byte[] uid1;
    private byte[] uid2;
    /**
     * Bytes 2 and 3 of this array are copied into block 2 by UpdateLock, which refuses a null
     * array.
     */
    private byte[] uid3;

    public int GetType() {
        return this.type;
    }

    public void SetType(int type) {
        this.type = type;
    }

    public CapabilityContainer GetCapabilityContainer() {
        return this.capabilityContainer;
    }

    public void SetCapabilityContainer(CapabilityContainer capabilityContainer) {
        this.capabilityContainer = capabilityContainer;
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

    public byte[] GetUid3() {
        return uid3;
    }

    public void SetUid3(byte[] uid3) {
        this.uid3 = uid3;
    }

    /**
     * Same checks as in Type1Tag, with padding and size taken for Type 2: NDEF and CC present,
     * magic number 0xE1, padded NDEF no longer than the derived size.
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

        int physicalTagMemorySize = this.capabilityContainer.getPhysicalTagMemorySize(NFC_FORUM_TYPE_2);
        
        byte[] tmpNdef = NdefUtil.attachPadding(this.GetNdef(), NFC_FORUM_TYPE_2);
    
        if (tmpNdef.length > physicalTagMemorySize) {
            return false;
        }

        return true;
    }

    @Override
    public void Format() throws ConnectionException {
        // The connection must be set and be a T2TConnection, as the cast below throws otherwise.
        if (this.connection == null) {
            throw new ConnectionException("");
        }

        T2TConnection t2tConnection = (T2TConnection) this.connection;
        if (this.capabilityContainer == null) {
            // not read yet (GetTag without the info level): Format sets each of its bytes below
            this.capabilityContainer = new CapabilityContainer((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        }

        try {
            // Polling is stopped and the card found before any write; the finally block restarts
            // polling whether or not the writes succeed.
            t2tConnection.RFPollingStop();
            t2tConnection.FindCard();

            // Update CC block to initial state
            switch (this.type) {
                // Each known type gets magic 0xE1, version 0x10, access 0x00 and its own size
                // byte; an unmatched type writes no CC.
                case Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT:
                    this.updateCc((byte) 0xE1, (byte) 0x10, (byte) 0x06, (byte) 0x00);
                    break;
                case Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C:
                    this.updateCc((byte) 0xE1, (byte) 0x10, (byte) 0x12, (byte) 0x00);
                    this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x12);
                    break;
                case Type2Tag.INFINEON_TYPE_SLE_66R32P:
                    this.updateCc((byte) 0xE1, (byte) 0x10, (byte) 0xFE, (byte) 0x00);
                    break;
                case Type2Tag.INFINEON_TYPE_SLE_66R01P:
                    this.updateCc((byte) 0xE1, (byte) 0x10, (byte) 0x10, (byte) 0x00);
                    break;
                case Type2Tag.KOVIO_2Kb:
                    this.updateCc((byte) 0xE1, (byte) 0x10, (byte) 0x1C, (byte) 0x00);
                    break;
                default:
                    break;
            }
            // Every type except 0x37 gets these four bytes written at block 4, where updateNdef
            // also starts; for 0x37 the NDEF area is left as it is.
            if(this.type != Type2Tag.KOVIO_2Kb) {
                // Empty NDEF TLV followed by a terminator TLV
                byte[] defaultNdef = new byte[4];
                defaultNdef[0] = 0x03;
                defaultNdef[1] = 0x00;
                defaultNdef[2] = (byte) 0xFE;
                defaultNdef[3] = 0x00;

                t2tConnection.WRITE(defaultNdef, 4);
            }
            
            
            // The in-memory CC changes only after the writes succeed; for an unmatched type code
            // the magic, version and access bytes are still set here while the size byte keeps its
            // previous value.
            this.capabilityContainer.setNdefMagicNumber((byte) 0xE1);
            this.capabilityContainer.setVersionNumber((byte) 0x10);
            this.capabilityContainer.setReadAndWriteAccess((byte) 0x00);

            // Mirrors the size bytes written above so the in-memory CC matches the tag for
            // IsWritable.
            switch(this.type) {
                case Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT:
                    this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x06);
                    break;
                case Type2Tag.NXP_TYPE_MIFARE_ULTRALIGHT_C:
                    this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x12);
                    break;
                case Type2Tag.INFINEON_TYPE_SLE_66R32P:
                    this.capabilityContainer.setPhysicalTagMemorySize((byte) 0xFE);
                    break;
                case Type2Tag.INFINEON_TYPE_SLE_66R01P:
                    this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x10);
                    break;
                case Type2Tag.KOVIO_2Kb:
                    this.capabilityContainer.setPhysicalTagMemorySize((byte) 0x1C);
                    break;
                default:
                    break;
            }


        } catch (T2TConnectionException e) {
            // A T2TConnectionException is rethrown as a new one with an empty message.
            throw new T2TConnectionException("");
        } finally {
            t2tConnection.RFPollingStart();
        }
    }

    /**
     * Requires a CC, read earlier or set by Format, and writes its current four bytes into block
     * 3.
     */
    @Override
    protected void UpdateCapabilityContainer() throws ConnectionException {
        if (this.connection == null) {
            throw new ConnectionException("");
        }

        if (this.capabilityContainer == null) {
            throw new ConnectionException("");
        }

        try {
            this.updateCc(this.capabilityContainer.getNdefMagicNumber(), this.capabilityContainer.getVersionNumber(), this.capabilityContainer.getPhysicalTagMemorySize(), this.capabilityContainer.getReadAndWriteAccess());
        } catch (T2TConnectionException e) {
            throw new T2TConnectionException("");
        }
    }

    /**
     * Writes whatever GetNdef currently returns; SetNdef must supply the new bytes before Update
     * runs.
     */
    @Override
    protected void UpdateNdef() throws T2TConnectionException {
        if (this.connection == null) {
            throw new T2TConnectionException("");
        }

        try {

            this.updateNdef(this.GetNdef());
        } catch (T2TConnectionException e) {
            throw new T2TConnectionException("");
        }
    }

    @Override
    protected void UpdateLock() throws ConnectionException {
        if (this.connection == null) {
            throw new ConnectionException("");
        }

        // uid3 supplies the lock bytes, so without it nothing is written.
        if (this.uid3 == null) {
            throw new ConnectionException("");
        }

        try {
         this.updateLock();

        } catch (T2TConnectionException e) {
            throw new T2TConnectionException("");
        }
    }

    /**
     * Reads block 2, replaces its bytes 2 and 3 with uid3[2] and uid3[3], and writes the buffer
     * back, so bytes 0 and 1 of the block keep what the tag returned.
     */
    private void updateLock() throws T2TConnectionException {
    if(this.connection == null) {
            throw new T2TConnectionException("");
        }

    T2TConnection t2tConnection = (T2TConnection)this.connection;
    byte[] readData;
    
    try {
        // Copy the lock bytes from uid3 into block 2
        readData = t2tConnection.READ(2);
        readData[2] = this.uid3[2];
        readData[3] = this.uid3[3];
        
        t2tConnection.WRITE(readData,2);
        
    } catch(T2TConnectionException e){
        throw new T2TConnectionException("");
    }
    }

    /**
     * Read-modify-write of block 3: the first four bytes of the READ buffer become the magic
     * number, version, size and access bytes, and anything else in that buffer is written back
     * unchanged.
     */
    private void updateCc(byte ndefMagicNumber, byte versionNo, byte tms, byte rwa) throws T2TConnectionException {
        if (this.connection == null) {
            throw new T2TConnectionException("");
        }

        T2TConnection t2tConnection = (T2TConnection) this.connection;
        byte[] readData;
        try {
            readData = t2tConnection.READ(3);

            readData[0] = ndefMagicNumber;
            readData[1] = versionNo;
            readData[2] = tms;
            readData[3] = rwa;

            t2tConnection.WRITE(readData, 3);

        } catch (T2TConnectionException e) {
            throw new T2TConnectionException("");
        }

    }

    /**
     * Pads the NDEF for Type 2, then writes it in four-byte chunks from block 4, one block per
     * chunk, with count rounded up. For 10 padded bytes, count is 2 with remainder 2, raised to 3,
     * so blocks 4 and 5 get four bytes each and block 6 gets a two-byte array.
     */
    private void updateNdef(byte[] ndef) throws T2TConnectionException {
        if (this.connection == null) {
            throw new T2TConnectionException("");
        }

        T2TConnection t2tConnection = (T2TConnection) this.connection;
        try {

            ndef = NdefUtil.attachPadding(ndef, NFC_FORUM_TYPE_2);

            LOGGER.debug("NDEF: " + Hex.bytesToHexString(ndef));

            int block = 4;
            int length = 4;
            int count = ndef.length / length;
            int remainder = ndef.length % length;

            if (remainder > 0) {
                count++;
            }

            byte[] data = null;
            for (int i = 0; i < count; i++) {
                // Only the last chunk can be short; when the length divides by 4 it is a full four
                // bytes like the others.
                if (i == count - 1) {
                    if (remainder == 0) {
                        data = new byte[length];
                        System.arraycopy(ndef, i * length, data, 0, length);
                        t2tConnection.WRITE(data, block);
                        block++;
                    } else {
                        data = new byte[remainder];
                        System.arraycopy(ndef, i * length, data, 0, remainder);
                        t2tConnection.WRITE(data, block);
                        block++;
                    }
                } else {
                    data = new byte[length];
                    System.arraycopy(ndef, i * length, data, 0, length);
                    t2tConnection.WRITE(data, block);
                    block++;
                }
            }

        } catch (T2TConnectionException e) {
            throw new T2TConnectionException("");
        }
    }

}
