/*
 * Tracks one ACR38 USB reader for the library. The constructor first scans the devices already
 * attached, then registers a receiver for attach and detach broadcasts, so a reader present at
 * start-up and one plugged in later both pass through attached. _acr38Device holds the reader in
 * use; detaching that same device clears it and asks the library to close the ACR38 source, after
 * which a new attach can register another reader. stop unregisters the receiver and clears it, so
 * a second call does nothing.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Recognises an ACR38 reader attached over USB, already attached or attached later, registers it
 * as the ACR38 identity source, and closes that source when the reader is detached.
 */
class ACR38Monitor {
	private Context _context;
	private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
	private BroadcastReceiver _broadcastReceiver;
	private UsbDevice _acr38Device;

	public ACR38Monitor(Context context, MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate) {
		_context = context;
		_myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;

		// The list may be empty; then only a later attach broadcast can find a reader.
		UsbManager usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usbManager.getDeviceList().values())
			attached(device);

		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
					attached(device);
				} else if (device != null && device.equals(_acr38Device)) {
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "ACR38 reader detached");
					_acr38Device = null;
					_myIDSecurityLibraryPrivate.closeACR38IdentitySource();
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		_context.registerReceiver(_broadcastReceiver, filter);
	}

	// Only the first ACR38 is used, recognised by the product name the device reports
	private void attached(UsbDevice device) {
		if (_acr38Device != null || device == null || device.getProductName() == null || !device.getProductName().contains("ACR38"))
			return;
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Found ACR38 reader: " + device.getDeviceName());
		// Held before registering, so while it is set every further attach returns early.
		_acr38Device = device;
		_myIDSecurityLibraryPrivate.registerACR38IdentitySource(new ACR38USBReader(_context, device.getProductName()), device);
	}

	public void stop() {
		if (_broadcastReceiver != null) {
			_context.unregisterReceiver(_broadcastReceiver);
			_broadcastReceiver = null;
		}
	}
}
