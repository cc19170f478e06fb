/*
 * Bundles one engine message type with three string parameters. All four fields are final and
 * stored unchecked, so any may be null and each getter returns exactly what was passed.
 */
package com.mideria.mcm;

/**
 * A message waiting in HostThread's queue for the native engine.
 */
public class QueuedMessage {

	private final HostMessageType messageType;
	private final String param1;
	private final String param2;
	private final String param3;

	public QueuedMessage(HostMessageType messageType, String param1, String param2, String param3) {
		this.messageType = messageType;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
	}

	public HostMessageType getMessageType() {
		return messageType;
	}

	public String getParam1() {
		return param1;
	}

	public String getParam2() {
		return param2;
	}

	public String getParam3() {
		return param3;
	}
}
