/*
 * Checked exception for NFC reader handler failures, built either from a text message or from a
 * wrapped cause.
 */
package com.jallevia.nfc.reader.handler.exception;

public class NFCReaderException extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public NFCReaderException(String message)
  {
    super(message);
  }

  public NFCReaderException(Throwable cause)
  {
    super(cause);
  }
}
