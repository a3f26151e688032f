/*
 * Writes NDEF data to a Type 4 tag and formats DESFire cards over a T4TConnection. An ordinary
 * write selects the application, pads the message with NdefUtil.attachPadding and writes it to the
 * NDEF file named in the stored CapabilityContainerType4. Format erases the card, builds the
 * application with its CC and NDEF files, then writes a three-byte initial message through the
 * DESFire path. That path does not read the stored capability container.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.connection.exception.T4TConnectionException;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.tag.attribute.CapabilityContainerType4;
import com.jallevia.nfc.tag.utils.DesfireVersion;
import com.jallevia.nfc.tag.utils.NdefUtil;

public class Type4Tag extends Tag {
    /**
     * Supplies the NDEF file ID, the MLc bytes and the maximum size; updateNdef throws and
     * IsWritable returns false while it is null.
     */
    private CapabilityContainerType4 capabilityContainerType4;

    public CapabilityContainerType4 GetCapabilityContainerType4() {
        return capabilityContainerType4;
    }

    public void SetCapabilityContainerType4(CapabilityContainerType4 capabilityContainerType4) {
        this.capabilityContainerType4 = capabilityContainerType4;
    }

    @Override
    protected void UpdateCapabilityContainer() {
    }

    @Override
    protected void UpdateNdef() throws ConnectionException {
        if (connection == null) {
            throw new ConnectionException("");
        }

        try {
            updateNdef(GetNdef());
        } catch (T4TConnectionException e) {
            throw new T4TConnectionException("");
        }
    }

    @Override
    protected void UpdateLock() throws ConnectionException {
    }

    private void updateNdef(byte[] ndef) throws ConnectionException {
        if (connection == null) {
            throw new ConnectionException("");
        }

        if (capabilityContainerType4 == null) {
            throw new ConnectionException("");
        }

        T4TConnection t4tConnection = (T4TConnection) connection;

        try {
            // The application is selected before the NDEF file is written.
            t4tConnection.SelectApplication();

            // IsWritable measures this same padded form, so the size check and the write agree on
            // length.
            ndef = NdefUtil.attachPadding(ndef, NFC_FORUM_TYPE_4);

            // The file ID and the MLc bytes come from the stored capability container.
            t4tConnection.WriteNdefFile(ndef, capabilityContainerType4.getNdefFID(),
                    capabilityContainerType4.getnMaxWrite());
            
        } catch (T4TConnectionException e) {
            throw new T4TConnectionException("");
        }
    }
    
    private void updateNdefByDesfire(byte[] ndef) throws ConnectionException {
        if (connection == null) {
            throw new ConnectionException("");
        }

        T4TConnection t4tConnection = (T4TConnection) connection;

        try {
            t4tConnection.SelectApplicationByDesfire();

            ndef = NdefUtil.attachPadding(ndef, NFC_FORUM_TYPE_4);

            t4tConnection.WriteFileByDesfire(ndef);
            
        } catch (T4TConnectionException e) {
            throw new T4TConnectionException("");
        }
    }

    @Override
    public boolean IsWritable() {
        if (this.GetNdef() == null) {
            return false;
        }

        if (this.capabilityContainerType4 == null) {
            return false;
        }

        // Uses the padded length, so a message that fits only without padding is reported as not
        // writable.
        if (NdefUtil.attachPadding(this.GetNdef(), NFC_FORUM_TYPE_4).length > this.capabilityContainerType4.getNdefMaxSizeToInt()) {
            return false;
        }

        return true;
    }

    @Override
    public void Format() throws ConnectionException {
        if (connection == null) {
            throw new ConnectionException("");
        }

        int version=0;
        try {
            // Format needs the concrete T4TConnectionImpl; any other connection type fails this
            // cast with a ClassCastException, which is not caught here.
            T4TConnectionImpl t4tConnection = (T4TConnectionImpl) connection;
            
            // byte 7 of the first version frame selects the file size parameter
            DesfireVersion desfireVersion = t4tConnection.GetVersion();
            // Any other value leaves version at 0, and that 0 is still passed to the file creation
            // and formatting calls.
            if (desfireVersion.getFirstFrame()[7] == 0x16){
                version = 5;
            } else if (desfireVersion.getFirstFrame()[7] == 0x18) {
                version = 6;
            } else if (desfireVersion.getFirstFrame()[7] == 0x1A) {
                version = 7;
            }
            
            t4tConnection.authenticate();
            t4tConnection.formatPicc();
            
            t4tConnection.CreateApplication();
            t4tConnection.SelectApplicationByDesfire();
            
            t4tConnection.CreateCCFile();
            t4tConnection.CreateNDEFFile(version);
            t4tConnection.formatCC(version);
            t4tConnection.formatNdef(version);

            // The initial message is 0xD0 followed by two zero bytes. It is padded and written
            // through the DESFire path rather than through updateNdef, so the capability container
            // need not be set.
            byte [] empty = new byte[3];
            empty[0] = (byte)0xD0;
            updateNdefByDesfire(empty);
            
        } catch (T4TConnectionException e) {
            throw new T4TConnectionException("");
        }
    }

    private void updateCc(){
        capabilityContainerType4.getBytes();
    }
}
