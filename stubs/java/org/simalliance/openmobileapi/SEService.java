/*
 * Stand-in for the device SDK's Open Mobile API SEService (on the phone, a binding to the secure
 * element service). It reports the readers a test puts in `readers`, and connects on the main
 * looper after construction, then calls its CallBack.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	// The readers of the device
	public static Reader[] readers = new Reader[0];

	private volatile boolean connected;

	public SEService(Context context, final CallBack listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public Reader[] getReaders() {
		return readers;
	}

	public void shutdown() {
		connected = false;
	}
}
