/*
 * Gives callers one entry point backed by a JalleviaReader built for the given name. Card presence
 * checks and waits go straight to that reader. getTagConnection connects briefly, classifies the
 * card from its ATR and returns a matching tag connection. The P2P and emulator getters wrap the
 * same reader. open() and close() do nothing here; the reader itself is opened by
 * getTagConnection.
 */
package com.jallevia.nfc.reader.handler;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.connection.T1TConnection;
import com.jallevia.nfc.connection.T2TConnection;
import com.jallevia.nfc.connection.T3TConnection;
import com.jallevia.nfc.connection.T4TConnection;
import com.jallevia.nfc.connection.internal.T1TConnectionImpl;
import com.jallevia.nfc.connection.internal.T2TConnectionImpl;
import com.jallevia.nfc.connection.internal.T3TConnectionImpl;
import com.jallevia.nfc.connection.internal.T4TConnectionImpl;
import com.jallevia.nfc.connection.mifare.internal.MifareTagConnectionImpl;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.emulator.EmulatorConnection;
import com.jallevia.nfc.emulator.EmulatorConnectionImpl;
import com.jallevia.nfc.p2p.connection.P2PConnection;
import com.jallevia.nfc.p2p.connection.P2PConnectionImpl;
import com.jallevia.nfc.reader.JalleviaReader;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.nfc.tag.MifareClassic;
import com.jallevia.nfc.tag.utils.ATR_Defs;

import javax.smartcardio.ATR;

import org.apache.log4j.Logger;

public class JalleviaNFCReaderHandler implements NFCReaderHandler
{
  private static final Logger LOGGER = Logger.getLogger(JalleviaNFCReaderHandler.class);
  /**
   * The single reader instance shared by every connection this handler creates.
   */
  private JalleviaReader jalleviaReader = null;

  private T1TConnection t1tConnection = null;
  private T2TConnection t2tConnection = null; 
  private T3TConnection t3tConnection = null;
  private T4TConnection t4tConnection = null;

  public static final String READER_NAME_DE_620 = "JALLEVIA DE-620 CONTACTLESS";
  public static final String READER_NAME_DE_ABCM = "JALLEVIA DE-ABCM";
  public static final String READER_NAME_DE_ABCM6 = "JALLEVIA DE-ABCM6";
  public static final String READER_NAME_DRAGON_CCID = "JALLEVIA DRAGON NFC";
  public static final String READER_NAME_DRAGON = "JALLEVIA DRAGON CONTACTLESS";

  /**
   * Only builds objects and does not touch the device, so a missing reader shows up later, not
   * here.
   */
  public JalleviaNFCReaderHandler(String readerName) throws NFCReaderException
  {
    LOGGER.debug("JalleviaReaderHandler: " + readerName);

    this.jalleviaReader = new JalleviaReader(readerName);
    this.t1tConnection = new T1TConnectionImpl(this.jalleviaReader);
    this.t2tConnection = new T2TConnectionImpl(this.jalleviaReader);
    this.t3tConnection = new T3TConnectionImpl(this.jalleviaReader);
    this.t4tConnection = new T4TConnectionImpl(this.jalleviaReader);
  }

  public boolean isCardPresent()
    throws NFCReaderException
  {
    return this.jalleviaReader.isCardPresent();
  }

  public boolean waitForCardPresent(long timeOutInMillis) throws NFCReaderException
  {
    return this.jalleviaReader.waitForCardPresent(timeOutInMillis);
  }

  public boolean waitForCardAbsent(long timeOutInMillis) throws NFCReaderException
  {
    return this.jalleviaReader.waitForCardAbsent(timeOutInMillis);
  }
  /**
   * Opens and connects the reader and takes the first ATR historical byte as the tag family. For
   * type 2, the last historical byte chooses between a Mifare Classic connection and
   * T2TConnectionImpl, and an unlisted last byte leaves the result null. Any failure, including an
   * empty historical byte array, is swallowed and yields null.
   */
  public ITagConnection getTagConnection()
  {
    ITagConnection connection = null;
    try
    {
      this.jalleviaReader.open();
      this.jalleviaReader.connectNfcDevice();

      ATR atr = this.jalleviaReader.getATR();

      byte[] historicalBytes = atr.getHistoricalBytes();
      byte type = historicalBytes[0];
      if (ATR_Defs.isSupportedType1Tag(type)) {
        connection = new T1TConnectionImpl(this.jalleviaReader);
      } else if (ATR_Defs.isSupportedType2Tag(type)) {
        byte mifareType = historicalBytes[(historicalBytes.length - 1)];
        switch (mifareType) {
        case MifareClassic.MIFARE_CLASSIC_1k:
          connection = new MifareTagConnectionImpl(this.jalleviaReader);
          break;
        // Value 49 selects the generic type 2 connection instead of the Mifare one.
        case 49:
          connection = new T2TConnectionImpl(this.jalleviaReader);
          break;
        case MifareClassic.MIFARE_CLASSIC_4k:
          connection = new MifareTagConnectionImpl(this.jalleviaReader);
        }

      }
      else if (ATR_Defs.isSupportedType3Tag(type)) {
        connection = new T3TConnectionImpl(this.jalleviaReader);
      }
      else if (ATR_Defs.isSupportedType4Tag(type)) {
        connection = new T4TConnectionImpl(this.jalleviaReader);
      }
      else {
        connection = null;
      }

      // The reader is released here, with reset because connectNfcDevice was used, so the returned
      // connection receives a disconnected reader.
      this.jalleviaReader.close();
      return connection; } catch (NFCReaderException e) {
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Each call builds a new connection over the same shared reader.
   */
  public P2PConnection getP2PConnection()
    throws NFCReaderException, ConnectionException {
    return new P2PConnectionImpl(this.jalleviaReader);
  }

  public EmulatorConnection getEmulatorPConnection()
    throws NFCReaderException, ConnectionException {
    return new EmulatorConnectionImpl(this.jalleviaReader);
  }

  public void close()
  {
  }

  /**
   * Always reports 0 and does no work.
   */
  public int open()
  {
    return 0;
  }

}
