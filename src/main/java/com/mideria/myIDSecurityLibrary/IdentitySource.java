package com.mideria.myIDSecurityLibrary;

import android.util.Log;

/**
 * A source of identities that the native layer reaches through APDUs: a UICC, a USB card reader,
 * or the software keystore. The plain answers here are those of a source with no card to talk
 * to; readers override them. The register and detected methods keep what the source reported.
 */
abstract class IdentitySource
{
    // The reader type given to registerOpenedReader, whether the reader is open, and whether a card is in it
    volatile int _readerType;
    volatile boolean _readerOpen;
    volatile boolean _cardPresent;

    public void closeReader() {
    }

    /**
     * 3 when a card is connected, 0 when no card is present, 2 when there is no reader.
     */
    public int establishSourceConnection() {
        return 2;
    }

    public byte[] getATR() {
        return new byte[0];
    }

    public String getName() {
        return "";
    }

    public boolean isT0() {
        return false;
    }

    public byte[] sendAPDU(byte[] capdu) {
        return null;
    }

    protected void detectedCardInsertion() {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Card inserted in " + getName());
        _cardPresent = true;
    }

    protected void detectedCardRemoval() {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Card removed from " + getName());
        _cardPresent = false;
    }

    protected void registerOpenedReader(int readerType) {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Opened reader " + getName() + " of type " + readerType);
        _readerType = readerType;
        _readerOpen = true;
    }

    protected void registerClosedReader() {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Closed reader " + getName());
        _readerOpen = false;
    }
}
