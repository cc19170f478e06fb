/*
 * Stand-in for the Tactivo device SDK's MTKTerminals. initialize reports success on the main
 * looper, as the SDK does once it has bound to the Tactivo Manager.
 */
package com.precisebiometrics.android.mtk.api.mtksmartcardio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.precisebiometrics.android.mtk.api.PBInitializedCallback;

public class MTKTerminals {

	public static void initialize(Context context, final PBInitializedCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.initialized();
			}
		});
	}

	public static void close() {
	}
}
