/*
 * Stand-in for the Tactivo device SDK's smartcardio CardChannel: answers every command APDU with
 * `answer` (set by a test), written into the response buffer.
 */
package com.precisebiometrics.android.mtk.api.smartcardio;

import java.nio.ByteBuffer;

public class CardChannel {

	public volatile byte[] answer = new byte[0];

	// Consumes the command and returns the number of response bytes written
	public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		command.position(command.limit());
		byte[] rapdu = answer;
		response.put(rapdu);
		return rapdu.length;
	}

	public void close() throws CardException {
	}
}
