/*
 * Abstract base for tag models: it holds the raw NDEF bytes, card UID, NDEF size and the
 * connection, turns the NDEF bytes into records, and drives writes to the tag. Update picks the
 * subclass write hooks by bit flags. For connections other than T4TConnection and T3TConnection,
 * it runs them between a polling stop plus card search and a polling restart.
 */
package com.jallevia.nfc.tag;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.ndef.Ndef;
import com.jallevia.nfc.ndef.NdefMessage;
import com.jallevia.nfc.ndef.NdefMessageDecoder;
import com.jallevia.nfc.ndef.records.Record;
import com.jallevia.nfc.ndef.records.UnknownRecord;

import java.util.ArrayList;

public abstract class Tag {
    public static final byte MIFARE_CLASSIC_1K = (byte) 0x00;

    public static final byte NFC_FORUM_TYPE_1 = (byte) 0xF1;
    public static final byte NFC_FORUM_TYPE_2 = (byte) 0xF0;
    public static final byte NFC_FORUM_TYPE_3 = (byte) 0xFC;
    public static final byte NFC_FORUM_TYPE_4 = (byte) 0x0A;

    /**
     * Bit flags for Update, combined with OR: 0x01 writes the CC, 0x02 the NDEF, 0x04 the lock
     * bytes. Unlike the tag type constants above, these fields are not final.
     */
    public static byte UPDATE_TAG_LEVEL_CC = (byte) 0x01;
    public static byte UPDATE_TAG_LEVEL_NDEF = (byte) 0x02;
    public static byte UPDATE_TAG_LEVEL_LOCK = (byte) 0x04;

    public static byte GET_TAG_LEVEL_INFO = (byte) 0x04;
    public static byte GET_TAG_LEVEL_NDEF_DATA = (byte) 0x20;

    private int ndefSize;
    private byte[] cardUid;

    protected ITagConnection connection;
    private byte[] ndef;

    public Tag() {

    }

    public Tag(byte[] ndef) {
        this.ndef = ndef;
    }

    public void SetNdefSize(int ndefSize) {
        this.ndefSize = ndefSize;
    }

    public int GetNdefSize() {
        return this.ndefSize;
    }

    /**
     * Returns the decoded records when ndef is set and decoding succeeds. With no ndef, or when
     * decoding throws any Exception or an OutOfMemoryError, the result is a list holding one
     * UnknownRecord, because the failing call never reaches the assignment of records.
     */
    public ArrayList<Record> GetRecords() {
        NdefMessageDecoder ndefMessageDecoder = Ndef.getNdefMessageDecoder();
        ArrayList<Record> records = new ArrayList<Record>();

        try {
            if (this.ndef != null) {
                NdefMessage ndefMessage = ndefMessageDecoder.decode(this.ndef);
                records = ndefMessageDecoder.decodeToRecords(ndefMessage);
            } else {
                records.add(new UnknownRecord());
            }
            return records;
        } catch (OutOfMemoryError e) {
            records.add(new UnknownRecord());
        } catch (RuntimeException e) {
            records.add(new UnknownRecord());
        } catch (Exception e) {
            records.add(new UnknownRecord());
        }
        return records;
    }

    public ITagConnection GetConnection() {
        return connection;
    }

    public void SetConnection(ITagConnection connection) {
        this.connection = connection;
    }

    public byte[] GetCardUid() {
        return this.cardUid;
    }

    public void SetCardUid(byte[] cardUid) {
        this.cardUid = cardUid;
    }

    public byte[] GetNdef() {
        return this.ndef;
    }

    public void SetNdef(byte[] ndef) {
        this.ndef = ndef;
    }

    public abstract boolean IsWritable();

    public abstract void Format() throws ConnectionException;

    protected abstract void UpdateNdef() throws ConnectionException;

    protected abstract void UpdateLock() throws ConnectionException;

    protected abstract void UpdateCapabilityContainer() throws ConnectionException;

    /**
     * Hooks run in the fixed order NDEF, CC, lock, whatever the bit order. A ConnectionException
     * from any step is replaced by a new one with an empty message. The finally block restarts
     * polling on the same connections it stopped, and a failure there is swallowed so it cannot
     * replace the result.
     */
    public void Update(byte updateTagLevel) throws ConnectionException {
        try {
            if (!(this.connection instanceof T4TConnection) && !(this.connection instanceof T3TConnection)) {
                this.connection.RFPollingStop();
                this.connection.FindCard();
            }

            // Each flag is tested on its own: for level 0x05, 0x05 & 0x02 is 0 so NDEF is skipped,
            // while the CC (0x01) and lock (0x04) hooks run.
            if ((updateTagLevel & UPDATE_TAG_LEVEL_NDEF) == UPDATE_TAG_LEVEL_NDEF) {
                UpdateNdef();
            }

            if ((updateTagLevel & UPDATE_TAG_LEVEL_CC) == UPDATE_TAG_LEVEL_CC) {
                UpdateCapabilityContainer();
            }

            if ((updateTagLevel & UPDATE_TAG_LEVEL_LOCK) == UPDATE_TAG_LEVEL_LOCK) {
                UpdateLock();
            }
        } catch (ConnectionException e) {
            throw new ConnectionException("");
        } finally {
            try {
                if (!(this.connection instanceof T4TConnection) && !(this.connection instanceof T3TConnection)) {
                    this.connection.RFPollingStart();
                }
            } catch (ConnectionException e) {
            }
        }
    }

}
