/*
 * Stand-in for the Jallevia reader: its one terminal, the card on it (a card file of
 * stubs/cards, named by the system property jallevia.standin.card or placed by insert)
 * and the reader's own state in card emulation. Not the reader's driver; see README.
 */
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

import com.jallevia.utils.Hex;

public final class StandInReader extends CardTerminal {
	public static final StandInReader INSTANCE = new StandInReader();

	private TagCard card;
	private byte[] emulatedMessage;
	private boolean emulating;
	private boolean polling = true;
	private final Map<String, Integer> refusals = new HashMap<String, Integer>();

	private StandInReader() {
		String cardFile = System.getProperty("jallevia.standin.card");
		if (cardFile != null && !cardFile.isEmpty()) {
			insert(Paths.get(cardFile));
		}
	}

	/** Puts the card of this card file on the reader, in place of any other. */
	public synchronized void insert(Path cardFile) {
		try {
			card = new TagCard(cardFile);
			refusals.clear();
		} catch (IOException e) {
			throw new IllegalArgumentException("card file " + cardFile + ": " + e.getMessage(), e);
		}
		notifyAll();
	}

	/** Takes the card off the reader. */
	public synchronized void remove() {
		card = null;
		refusals.clear();
		notifyAll();
	}

	/**
	 * Makes the reader refuse the next commands (APDUs or control commands) that start with
	 * these bytes, so many times: reader status 01 (payload 01 for a control command).
	 * Placing or removing a card ends it.
	 */
	public synchronized void refuse(String commandHex, int times) {
		refusals.put(commandHex, times);
	}

	synchronized boolean refuses(byte[] command) {
		String hex = Hex.toHexString(command);
		for (Map.Entry<String, Integer> refusal : refusals.entrySet()) {
			if (refusal.getValue() > 0 && hex.startsWith(refusal.getKey())) {
				refusal.setValue(refusal.getValue() - 1);
				return true;
			}
		}
		return false;
	}

	public synchronized TagCard card() {
		return card;
	}

	/** The message set to emulate. */
	public synchronized byte[] emulatedMessage() {
		return emulatedMessage;
	}

	public synchronized boolean isEmulating() {
		return emulating;
	}

	public synchronized boolean isPolling() {
		return polling;
	}

	@Override
	public String getName() {
		return "Jallevia DE-620 Contactless Reader 0";
	}

	/**
	 * Any protocol string is accepted here; javax.smartcardio rejects an invalid one with
	 * IllegalArgumentException.
	 */
	@Override
	public synchronized Card connect(String protocol) throws CardException {
		if (card == null && !"DIRECT".equals(protocol)) {
			throw new CardNotPresentException("No card present");
		}
		return new StandInCard(this, card);
	}

	@Override
	public synchronized boolean isCardPresent() {
		return card != null;
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return waitFor(true, timeout);
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return waitFor(false, timeout);
	}

	/**
	 * A negative timeout is not rejected here (false at once unless the state holds);
	 * javax.smartcardio throws IllegalArgumentException for it.
	 */
	private synchronized boolean waitFor(boolean present, long timeout) throws CardException {
		long end = System.currentTimeMillis() + timeout;
		try {
			while ((card != null) != present) {
				long left = end - System.currentTimeMillis();
				if (timeout != 0 && left <= 0) {
					return false;
				}
				wait(timeout == 0 ? 0 : left);
			}
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CardException("interrupted");
		}
	}

	/**
	 * The reader's control commands (code 0x312418): 2-byte length + command in, 2-byte
	 * length + payload out.
	 */
	synchronized byte[] control(byte[] command) throws CardException {
		int length = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
		if (length != command.length - 2 || length < 2) {
			throw new CardException("malformed control command");
		}
		int code = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
		if (refuses(Arrays.copyOfRange(command, 2, command.length))) {
			return new byte[] { 0x00, 0x01, 0x01 };
		}
		if (code == 0xBD0F) {
			emulatedMessage = Arrays.copyOfRange(command, 4, command.length);
		} else if (code == 0x9F03 && length == 5) {
			emulating = command[4] == 0x00;
		} else if (code == 0x81FF || code == 0x8100) {
			polling = code == 0x8100;
		} else {
			throw new CardException("unknown control command");
		}
		return new byte[] { 0x00, 0x01, 0x00 };
	}
}
