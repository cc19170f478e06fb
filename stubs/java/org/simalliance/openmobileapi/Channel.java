/*
 * Stand-in for the device SDK's Open Mobile API Channel to a selected applet. It answers with its
 * reader's `answer`.
 */
package org.simalliance.openmobileapi;

public class Channel {

	private final Reader reader;

	Channel(Reader reader) {
		this.reader = reader;
	}

	public byte[] getSelectResponse() {
		return reader.answer;
	}

	public byte[] transmit(byte[] command) {
		return reader.answer;
	}
}
