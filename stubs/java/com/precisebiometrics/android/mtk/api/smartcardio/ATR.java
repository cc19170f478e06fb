/*
 * Stand-in for the Tactivo device SDK's smartcardio ATR.
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

public class ATR {

	private final byte[] atr;

	public ATR(byte[] atr) {
		this.atr = atr.clone();
	}

	public byte[] getBytes() {
		return atr.clone();
	}
}
