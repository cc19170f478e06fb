package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * An ACR38 card reader on USB. Registering it opens its USB connection and closing it releases
 * that connection; it keeps the plain card answers of IdentitySource.
 */
class ACR38USBReader extends USBReader {
    // Reader types run two below the SecurityLibraryIdentitySourcePreference values (UICC 0, Tactivo 4)
    private static final int ACR38_READER_TYPE = 2;

    private UsbDeviceConnection _connection;

    public ACR38USBReader(Context context, String name) {
        super(context, name);
    }

    @Override
    public void closeReader() {
        registerClosedReader();
        _readerState = ReaderStates.UNAVAILABLE;
        if (_connection != null) {
            _connection.close();
            _connection = null;
        }
    }

    @Override
    protected void openReader(UsbDevice device) {
        UsbManager usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        // openDevice gives null when the app has no permission for the device
        _connection = usbManager.openDevice(device);
        _readerState = (_connection != null) ? ReaderStates.AVAILABLE : ReaderStates.UNAVAILABLE;
        registerOpenedReader(ACR38_READER_TYPE);
    }

    @Override
    protected void powerDownReader() {
    }
}
