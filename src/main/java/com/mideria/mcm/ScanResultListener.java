package com.mideria.mcm;

// Receives each payload that CameraCapture decodes.
public interface ScanResultListener {
	void onScanResult(String payload);
}
