/*
 * Stand-in for the Tactivo device SDK's smartcardio CardException.
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

public class CardException extends Exception {
	public CardException(String message) {
		super(message);
	}
}
