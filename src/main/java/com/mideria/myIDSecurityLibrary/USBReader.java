package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Locale;

/**
 * A card reader attached over USB. Subclasses open it on registration and keep its state.
 */
abstract class USBReader extends IdentitySource
{
    enum ReaderStates { UNINITIALISED, AVAILABLE, UNAVAILABLE }

    protected Context _context;
    protected String _name;
    protected boolean _isT0;
    protected volatile ReaderStates _readerState = ReaderStates.UNINITIALISED;

    USBReader(Context context, String name) {
        _context = context;
        _name = name;
    }

    protected abstract void openReader(UsbDevice device);

    protected abstract void powerDownReader();

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public boolean isT0() {
        return _isT0;
    }

    // Upper-case hex, two digits per byte; null gives ""
    static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null)
            for (byte b : bytes)
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        return sb.toString();
    }
}
