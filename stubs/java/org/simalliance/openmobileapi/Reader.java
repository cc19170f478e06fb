/*
 * Stand-in for the device SDK's Open Mobile API Reader. A secure element is present when `atr`
 * is set; the channels of its sessions answer every APDU with `answer`.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Reader {

	private final String name;
	private final List<Session> sessions = new ArrayList<>();

	// ATR of the secure element in the reader, null when none is present
	public byte[] atr;
	// What the secure element answers to a SELECT and to every APDU sent on a channel
	public byte[] answer;

	public Reader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSecureElementPresent() {
		return atr != null;
	}

	public synchronized Session openSession() throws IOException {
		if (atr == null) {
			throw new IOException("Secure element not present");
		}
		Session session = new Session(this);
		sessions.add(session);
		return session;
	}

	public synchronized void closeSessions() {
		for (Session session : sessions) {
			session.close();
		}
		sessions.clear();
	}
}
