/*
 * Stand-in for the Tactivo device SDK's smartcardio CardTerminal: a slot that a test puts a Card
 * into (insertCard) and takes it out of (removeCard).
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

public class CardTerminal {

	private final String name;
	private Card card;

	public CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized void insertCard(Card card) {
		this.card = card;
		notifyAll();
	}

	public synchronized void removeCard() {
		card = null;
		notifyAll();
	}

	public synchronized boolean isCardPresent() throws CardException {
		return card != null;
	}

	public synchronized Card connect(String protocol) throws CardException {
		if (card == null) {
			throw new CardException("No card present");
		}
		return card;
	}

	public boolean waitForCardPresent(long timeout) throws CardException {
		return waitForCard(true, timeout);
	}

	public boolean waitForCardAbsent(long timeout) throws CardException {
		return waitForCard(false, timeout);
	}

	// true once the card is present (or absent), false when the timeout in milliseconds ran out
	private synchronized boolean waitForCard(boolean present, long timeout) throws CardException {
		long end = System.currentTimeMillis() + timeout;
		while ((card != null) != present) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new CardException("Interrupted");
			}
		}
		return true;
	}
}
