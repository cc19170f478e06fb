package com.mideria.mcm;

// Set by the host application to hear when an installation screen finishes.
public interface HostActivityListener {
	void installationActivityFinished(int resultCode);
}
