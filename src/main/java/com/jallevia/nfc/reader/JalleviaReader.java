/*
 * Wraps one javax.smartcardio terminal, chosen by matching the configured name as a
 * case-insensitive substring. open() must run first to find the terminal. Then connectNfcDevice()
 * or connectWithoutCard() opens a card and its basic channel, and records the mode in a flag that
 * the other methods read. exchangeAPDU, getATR and transmitControlCommand use that card and
 * channel. close() or disconnectNfcDevice() releases them. Checked smartcardio errors come back as
 * NFCReaderException.
 */
package com.jallevia.nfc.reader;

import com.jallevia.nfc.reader.handler.exception.NFCReaderException;
import com.jallevia.utils.ByteUtils;
import com.jallevia.utils.Hex;

import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.log4j.Logger;

public class JalleviaReader {
  public static final int IOCTL_IC_POWER_ON = 2305;
  public static final int IOCTL_IC_COMMAND = 2307;
  public static final int IOCTL_IC_POWER_OFF = 2306;
  public static final int IOCTL_SET_PARAM = 2308;
  public static final int IOCTL_GET_PARAM = 2309;
  public static final int IOCTL_BYPASS_COMMAND = 3220504;
  public static final int IOCTL_BUZZER = 2311;
  public static final int IOCTL_READ_FLASH = 2312;
  public static final int IOCTL_WRITE_FLASH = 2313;
  public static final int IOCTL_GET_CARDINFO = 2320;
  private static final String[] READER_NAME_STRINGS_DE_620 = { "Jallevia", "DE-620", "Contactless", "Reader" };
  private static final String[] READER_NAME_STRINGS_DE_ABCM = { "Jallevia", "DE-ABCM", "Combi" };
  private String name;
  private CardTerminal terminal = null;
  private CardChannel channel = null;
  private Card card = null;
	private String readerName; 
	/**
	 * Set by the two connect methods. True means disconnect without reset, and it is the only mode
	 * in which transmitControlCommand sends anything.
	 */
	private boolean isConnectedWithoutCard;

	public JalleviaReader(String readerName)
  {
		this.readerName = readerName;
  }

  /**
   * Channel and card are released in separate try blocks, so a failure closing the channel still
   * lets the card disconnect. Every error is swallowed, so calling this before connecting has no
   * visible effect.
   */
  public void close() throws NFCReaderException {
    try {
      this.channel.close();
    }
    catch (Exception e) {
    }
    try {
      if(isConnectedWithoutCard)
      	this.card.disconnect(false);
      else 
      	this.card.disconnect(true);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Needs open() first; with no terminal the call fails with a NullPointerException, not
   * NFCReaderException. The "*" protocol lets the terminal use any protocol the card supports.
   */
  public void connectNfcDevice() throws NFCReaderException {
    try {
      this.card = this.terminal.connect("*");
      this.channel = this.card.getBasicChannel();
      this.isConnectedWithoutCard = false;
    }
    catch (CardException e) {
      throw new NFCReaderException("Failed to get device connection ");
    }
  }

  /**
   * The "DIRECT" protocol connects to the reader itself, so this works with no card in the field.
   */
  public void connectWithoutCard() throws NFCReaderException {
    try {
      this.card = this.terminal.connect("DIRECT");
      this.channel = this.card.getBasicChannel();
      this.isConnectedWithoutCard = true;
    }
    catch (CardException e) {
      throw new NFCReaderException("Failed to get device connection ");
    }
  }

  public String getName() throws NFCReaderException {
    return this.name != null ? this.name : "Not available";
  }

  /**
   * Runs a full lookup, so a successful check also sets name; any lookup failure becomes false.
   */
  public boolean isAvailable() throws NFCReaderException {
    try {
      return getJalleviaTerminal() != null;
    } catch (NFCReaderException e) {
      return false;
    }
  }

  public void open() throws NFCReaderException
  {
    this.terminal = getJalleviaTerminal();
    if (this.terminal == null)
      throw new NFCReaderException("Omnikey Reader not found");
  }

  /**
   * Returns the first terminal of the default factory whose name contains readerName, ignoring
   * case. For example, "jallevia de-620" matches a terminal listed as "Jallevia DE-620 Contactless
   * Reader 0". An empty list, a listing error or no match all end in the same NFCReaderException.
   */
  private CardTerminal getJalleviaTerminal()
    throws NFCReaderException
  {
    CardTerminal terminal = null;
    try {
      List<CardTerminal> terminals = null;
      TerminalFactory factory = TerminalFactory.getDefault();
      terminals = factory.terminals().list();

      if (terminals.size() == 0) {
        terminals = null;
      }
      if ((terminals != null) && (terminals.size() == 0)) throw new NFCReaderException("Jallevia Contactless Reader is not found");

      for(int i = 0; i < terminals.size(); i++) {
        if(terminals.get(i).getName().toLowerCase().contains(readerName.toLowerCase())) {
          terminal = terminals.get(i);
          this.name = terminal.getName();
          break;
        }
      }
    } catch (Exception e) {
      throw new NFCReaderException("Jallevia Contactless Reader is not found");
    }
    if (terminal == null) {
      throw new NFCReaderException("Jallevia Contactless Reader is not found");
    }
    return terminal;
  }

  private boolean isContainAllSubstrings(String input, String[] readerNameStrings) {
    String inputUpper = input.toUpperCase();
    for (String subStr : readerNameStrings) {
      if (!inputUpper.contains(subStr.toUpperCase())) {
        return false;
      }
    }
    return true;
  }

  public void disconnectNfcDevice()
    throws NFCReaderException
  {
    try
    {
      this.channel.close();
    }
    catch (Exception e)
    {
    }
    try {
      if(isConnectedWithoutCard)
      	this.card.disconnect(false);
      else
      	this.card.disconnect(true);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Sends only on a direct connection; in card mode it returns null without contacting the reader.
   * Data gets a two-byte length prefix taken from bytes 2 and 3 of ByteUtils.intTo4Bytes, and the
   * first two reply bytes are dropped. So 5 data bytes go out as 7, and a 10-byte reply comes back
   * as 8.
   */
  public byte[] transmitControlCommand(int controlCode, byte[] data)
    throws NFCReaderException
  {
    byte[] res = null;
    byte[] ret = null;
    try {
      if(isConnectedWithoutCard) {
      	LOGGER.debug("COMMAND >> " + Hex.toHexString(data));
        byte[] send = new byte[2 + data.length];
        byte[] len = ByteUtils.intTo4Bytes(data.length);
        send[0] = len[2];
        send[1] = len[3];
        System.arraycopy(data, 0, send, 2, data.length);

        res = this.card.transmitControlCommand(controlCode, send);
        if (res != null) {
          ret = new byte[res.length - 2];
          System.arraycopy(res, 2, ret, 0, res.length - 2);
        }
        LOGGER.debug("RESPONSE << " + Hex.toHexString(res));
      }
    } catch (CardException e) {
      throw new NFCReaderException(e);
    }

    return ret;
  }

  /**
   * The command is rebuilt from its bytes before sending, and the returned response still ends
   * with its status word.
   */
  public ResponseAPDU exchangeAPDU(CommandAPDU apdu)
    throws NFCReaderException
  {
    ResponseAPDU rApdu = null;
    try
    {
      LOGGER.debug("COMMAND >> " + Hex.toHexString(apdu.getBytes()));
      rApdu = this.channel.transmit(new CommandAPDU(apdu.getBytes()));
      LOGGER.debug("RESPONSE << " + Hex.toHexString(rApdu.getBytes()));
      return rApdu;
    } catch (CardException e) {
      throw new NFCReaderException(e);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(JalleviaReader.class);

  public byte[] exchangeAPDU(byte[] command)
	    throws NFCReaderException
	{
	    byte[] ra = null;
	    LOGGER.debug("COMMAND >> " + Hex.toHexString(command));
	    CommandAPDU c = new CommandAPDU(command);
	    ResponseAPDU r;
			try {
				// IllegalStateException, which smartcardio raises once the channel or card is
				// closed, is converted too. Only the message is kept, not the cause.
				r = this.channel.transmit(c);
			} catch (CardException e) {
		      throw new NFCReaderException(e.getMessage());
			} catch (IllegalStateException e) {
		      throw new NFCReaderException(e.getMessage());
			}
			ra = r.getBytes();
	    LOGGER.debug("RESPONSE << " + Hex.toHexString(ra));

	    return ra;
	}

  public ATR getATR() {
    return this.card.getATR();
  }

  /**
   * This method and the two wait methods ask the terminal directly, so they need open() but no
   * connection.
   */
  public boolean isCardPresent()
    throws NFCReaderException
  {
    try
    {
      return this.terminal.isCardPresent();
    } catch (CardException e) {
      throw new NFCReaderException(e.getMessage());
    }
  }

  public boolean waitForCardPresent(long timeOutInMillis)
    throws NFCReaderException
  {
    try
    {
      return this.terminal.waitForCardPresent(timeOutInMillis);
    } catch (CardException e) {
      throw new NFCReaderException(e.getMessage());
    }
  }

  public boolean waitForCardAbsent(long timeOutInMillis)
    throws NFCReaderException
  {
    try
    {
      return this.terminal.waitForCardAbsent(timeOutInMillis);
    } catch (CardException e) {
      throw new NFCReaderException(e.getMessage());
    }
  }
}
