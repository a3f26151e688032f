/*
 * Stand-in for the Jallevia reader: the javax.smartcardio provider that hands out its
 * one terminal. Not the reader's driver; see README.
 */
package standin;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StandInProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public StandInProvider() {
		super("JalleviaStandIn", "1.0", "Stand-in for the Jallevia contactless reader");
		put("TerminalFactory.JalleviaStandIn", Factory.class.getName());
	}

	public static final class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					// The state is ignored; javax.smartcardio filters the list by it.
					return Collections.<CardTerminal>singletonList(StandInReader.INSTANCE);
				}

				@Override
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException("not used by the library");
				}
			};
		}
	}
}
