/*
 * Stand-in for the Tactivo device SDK's smartcardio TerminalFactory: the default factory has one
 * set of terminals.
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

public class TerminalFactory {

	private static final TerminalFactory defaultFactory = new TerminalFactory();

	private final CardTerminals terminals = new CardTerminals();

	public static TerminalFactory getDefault() {
		return defaultFactory;
	}

	public CardTerminals terminals() {
		return terminals;
	}
}
