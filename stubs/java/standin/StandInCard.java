/*
 * Stand-in for the Jallevia reader: one connection to it, "*" (the card on the reader)
 * or "DIRECT" (the reader alone, for its control commands). Not the reader's driver;
 * see README.
 */
package standin;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StandInCard extends Card {
	private final StandInReader reader;
	private final TagCard card;

	StandInCard(StandInReader reader, TagCard card) {
		this.reader = reader;
		this.card = card;
	}

	@Override
	public ATR getATR() {
		return card == null ? new ATR(new byte[] { 0x3B, 0x00 }) : new ATR(card.atr());
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel() {
		return new CardChannel() {
			@Override
			public Card getCard() {
				return StandInCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				if (card == null) {
					throw new CardException("No card present");
				}
				synchronized (reader) {
					if (reader.refuses(command.getBytes())) {
						return new ResponseAPDU(new byte[] { 0x01, (byte) 0x90, 0x00 });
					}
					return new ResponseAPDU(card.answer(command.getBytes()));
				}
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException("not used by the library");
			}

			@Override
			public void close() {
				throw new IllegalStateException("the basic channel cannot be closed");
			}
		};
	}

	@Override
	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException("not used by the library");
	}

	/**
	 * Takes no lock in this stub, unlike javax.smartcardio, where it gives this application
	 * exclusive access to the card.
	 */
	@Override
	public void beginExclusive() {
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		if (controlCode != 0x312418) {
			throw new CardException("unknown control code " + controlCode);
		}
		return reader.control(command);
	}

	/**
	 * Does nothing, whatever reset is, so this stub card stays usable; a javax.smartcardio card
	 * throws IllegalStateException once disconnected.
	 */
	@Override
	public void disconnect(boolean reset) {
	}
}
