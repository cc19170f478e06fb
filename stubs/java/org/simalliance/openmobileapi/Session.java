/*
 * Stand-in for the device SDK's Open Mobile API Session with a reader's secure element.
 */
package org.simalliance.openmobileapi;

public class Session {

	private final Reader reader;
	private volatile boolean closed;

	Session(Reader reader) {
		this.reader = reader;
	}

	public byte[] getATR() {
		return reader.atr;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}

	// The stand-in's channels hold nothing to release
	public void closeChannels() {
	}

	// Selects the applet with this AID on a new logical channel
	public Channel openLogicalChannel(byte[] aid) {
		return new Channel(reader);
	}
}
