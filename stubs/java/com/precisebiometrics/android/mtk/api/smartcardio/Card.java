/*
 * Stand-in for the Tactivo device SDK's smartcardio Card: an ATR, the protocol it was connected
 * with, and its basic channel.
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

public class Card {

	private final ATR atr;
	private final String protocol;
	private final CardChannel basicChannel = new CardChannel();

	public Card(ATR atr, String protocol) {
		this.atr = atr;
		this.protocol = protocol;
	}

	public ATR getATR() {
		return atr;
	}

	public String getProtocol() {
		return protocol;
	}

	public CardChannel getBasicChannel() {
		return basicChannel;
	}

	public void disconnect(boolean reset) throws CardException {
	}
}
