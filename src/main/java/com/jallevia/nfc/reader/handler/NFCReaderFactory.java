/*
 * Picks a reader handler from a reader name, and is held in a singleton that is created lazily
 * under synchronization.
 */
package com.jallevia.nfc.reader.handler;

import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

import org.apache.log4j.Logger;

public final class NFCReaderFactory
{
  private static final Logger LOGGER = Logger.getLogger(NFCReaderFactory.class);
  private static NFCReaderFactory instance;

  private NFCReaderFactory()
  {
  }

  public static synchronized NFCReaderFactory getInstance()
  {
    if (instance == null) {
      instance = new NFCReaderFactory();
    }
    return instance;
  }

  /**
   * Compares the upper-cased name by prefix, so "Jallevia DE-620 Contactless Reader 0" is
   * accepted, but a name with anything before "JALLEVIA" is rejected. The handler receives the
   * original casing. A null name throws NullPointerException.
   */
  public NFCReaderHandler getHandler(String readerName)
    throws NFCReaderException
  {
    if (readerName.toUpperCase().startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_620)
    || readerName.toUpperCase().startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_ABCM)
    || readerName.toUpperCase().startsWith(JalleviaNFCReaderHandler.READER_NAME_DE_ABCM6)
    || readerName.toUpperCase().startsWith(JalleviaNFCReaderHandler.READER_NAME_DRAGON)
    || readerName.toUpperCase().startsWith(JalleviaNFCReaderHandler.READER_NAME_DRAGON_CCID))
    {
      return new JalleviaNFCReaderHandler(readerName);
    }
    throw new NFCReaderException("Reader not supported !");
  }
}
