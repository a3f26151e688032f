/*
 * Defines what a reader handler offers: card presence checks and timed waits, factories for tag,
 * P2P and emulator connections, and an open/close pair whose int result each implementation
 * defines.
 */
package com.jallevia.nfc.reader.handler;

import com.jallevia.nfc.connection.ITagConnection;
import com.jallevia.nfc.core.connection.exception.ConnectionException;
import com.jallevia.nfc.emulator.EmulatorConnection;
import com.jallevia.nfc.p2p.connection.P2PConnection;
import com.jallevia.nfc.reader.handler.exception.NFCReaderException;

public abstract interface NFCReaderHandler
{
  public abstract boolean isCardPresent()
    throws NFCReaderException;

  public abstract boolean waitForCardPresent(long timeOutInMillis)
    throws NFCReaderException;

  public abstract boolean waitForCardAbsent(long timeOutInMillis)
    throws NFCReaderException;

  /**
   * JalleviaNFCReaderHandler returns null here, rather than throwing, when the card cannot be
   * classified.
   */
  public abstract ITagConnection getTagConnection()
    throws NFCReaderException, ConnectionException;

  public abstract P2PConnection getP2PConnection()
    throws NFCReaderException, ConnectionException;

  public abstract EmulatorConnection getEmulatorPConnection()
    throws NFCReaderException, ConnectionException;

  public abstract int open();

  public abstract void close();
}
