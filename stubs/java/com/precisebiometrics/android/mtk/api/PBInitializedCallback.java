/*
 * Stand-in for the Tactivo device SDK's initialisation callback.
 */
package com.precisebiometrics.android.mtk.api;

public interface PBInitializedCallback {
	void initialized();
	void initializationFailed();
	void uninitialized();
}
