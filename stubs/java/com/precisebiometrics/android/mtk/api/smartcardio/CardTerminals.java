/*
 * Stand-in for the Tactivo device SDK's smartcardio CardTerminals: lists the terminals put in
 * `attached` (by a test).
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardTerminals {

	public final List<CardTerminal> attached = new CopyOnWriteArrayList<>();

	public List<CardTerminal> list() throws CardException {
		return new ArrayList<>(attached);
	}
}
