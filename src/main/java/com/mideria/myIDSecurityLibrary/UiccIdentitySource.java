/*
 * Presents a secure element reader reached through a SecureElementAPI object as an IdentitySource.
 * The constructor opens the reader only when both the api and its reader are non-null; this
 * registers the reader and reports a card insertion when an element is present.
 * establishSourceConnection opens a session on the api object the first time it is needed.
 * sendAPDU turns a SELECT-by-AID command into a new logical channel and sends every other command
 * over that channel. closeReader tears down the channels, session, reader and service in turn,
 * then clears _api.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.simalliance.openmobileapi.Channel;

class UiccIdentitySource extends IdentitySource
{
	private SecureElementAPI _api;
	/**
	 * Set by a SELECT-by-AID in sendAPDU and cleared on close; commands other than SELECT need it.
	 */
	Channel _channel;
	
	public UiccIdentitySource(SecureElementAPI api)
	{
		_api = api;
		
		if ((_api != null) && (_api._reader != null))
		{
			openReader();
		}
	}
	
    /**
     * The 0x100 bit forces three hex digits, so every byte yields two characters: 0x0A gives
     * "10a", then "0A"; (byte)0xFF is masked to 0x1FF, giving "FF". A null array gives "".
     */
    private String bytesToHexString(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();
        if (bytes != null)
            for (byte byt: bytes)
                sb.append(Integer.toHexString(0x100 | (byt & 0xFF)).substring(1, 3).toUpperCase(Locale.US));
        return sb.toString();
    }		
	
	private void closeChannelsAndSession() {
		
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Closing channels and session");
		
		_channel = null;
		
		try {
			if (_api._session != null) {
			    _api._session.closeChannels();
			    _api._session.close();
			}
			if (_api._reader != null) {
			    _api._reader.closeSessions();
			}
		} catch (RuntimeException re) {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Caught RuntimeException: "+
					 re.getMessage());
		}
		
		// Nulled even when closing threw, so later calls see no session and no reader.
		_api._session = null;
		_api._reader = null;
	}
	
	@Override
	public void closeReader() {
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering UICC closeReader");

		closeChannelsAndSession();
		detectedCardRemoval();
		registerClosedReader();
		
    	// Needs _api to be set; once it is cleared here, the guarded methods return their empty
    	// results.
    	_api._seService.shutdown();
    	_api._seService = null;
    	_api = null;
    	MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting UICC closeReader");
	}

	@Override
	public int establishSourceConnection() {
		// Returns 3 when a session exists or was just opened, 2 when there is no api or reader,
		// and 0 when openSession returns null or throws IOException.
		try {
			if ((_api != null) && (_api._reader != null)) {
				if (_api._session == null) {
					_api._session = _api._reader.openSession();
					if (_api._session==null) {
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Session is null - bad reader");
						return 0;
					} else {
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Opened session OK");
					}
				}
			} else {
				MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No reader established");
				return 2;
			}
			
			return 3;
		} catch (IOException ioe) {
			_api._session = null;
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Open session fail: "+
			                 ioe.getMessage());
		}
		
		return 0;
	}

	@Override
	public byte[] getATR() {
		if ((_api != null) && (_api._session != null)) {
			return _api._session.getATR();
		} else {
			// An empty array, not null, when there is no session.
			return new byte[0];
		}
	}

	@Override
	public String getName() {
		
		if ((_api!=null) && (_api._reader != null)) { 
			return _api._reader.getName();
		} else {
			return "";
		}
	}

	@Override
	public boolean isT0() {
		return false;
	}
	
	protected void openReader() {
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering UICC openReader");

		boolean cardPresent;
		try {
			// A RuntimeException drops the reader, so establishSourceConnection then returns 2 and
			// getName returns "".
			cardPresent = _api._reader.isSecureElementPresent();
		} catch (RuntimeException re) {
			_api._reader = null;
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Caught exception in UICC openReader: "+re.getMessage());
			cardPresent = false;
		}
		
		// Registered even when no element is present or the reader was dropped.
		registerOpenedReader(0);
		
		if(cardPresent)
			detectedCardInsertion();
		else
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Secure element not present in reader");
			

		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting UICC openReader");
	}
	
	@Override
	public byte[] sendAPDU(byte[] capdu) {
		byte[] rapdu = null;

		if ((_api==null) || (_api._session==null) || _api._session.isClosed()) {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No session therefore not sending APDU sequence");
			return rapdu;
		}		

		byte[] okResponse = { (byte) 0x90, (byte)0x00 };
		
		try {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::TX APDU::");
			MyIDSecurityLibraryPrivate.log(Log.VERBOSE, bytesToHexString(capdu));
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::END::" + 0);

			// Needs at least three bytes; a shorter array throws, and the catch below then returns
			// null.
			byte ins = capdu[1];
			byte p1 = capdu[2];
			byte len = 0;
			if (capdu.length > 4) {
			    // The Lc byte is signed: 0x10 copies 16 AID bytes from offset 5, but values above
			    // 0x7F are negative, fail the len > 0 test, and leave rapdu null.
			    len = capdu[4];
			}
			// SELECT by AID opens a logical channel on that applet
			if ((ins == (byte)0xA4) && (p1 == 4)) {
				if (len > 0) {
					byte[] aid = new byte[len];
					System.arraycopy(capdu, 5, aid, 0, len);
					// Earlier channels are closed first, so at most one logical channel stays
					// open.
					_api._session.closeChannels();
					_channel = _api._session.openLogicalChannel(aid);
					if (_channel != null) {
				    	rapdu = _channel.getSelectResponse();
				    	    
				    	if (rapdu==null) {
		            		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "select response is null: return 9000");
		            		// A null select response is reported to the caller as status 9000.
		            		rapdu = okResponse;
		            	}
					} else {
						MyIDSecurityLibraryPrivate.log(Log.ERROR, "send APDU fail: no logical channel");
						return null;
					}
				}
			} else if (_channel != null) {
				rapdu = _channel.transmit(capdu);				
			} else {
			    MyIDSecurityLibraryPrivate.log(Log.ERROR, "No AID selected so no channel present");
				return null;
			}  
            
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::RX APDU::");
			MyIDSecurityLibraryPrivate.log(Log.VERBOSE, bytesToHexString(rapdu));
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "::END::" + 0);

		} catch (Exception e) {
			// The method returns whatever rapdu holds, which is null if the failure came before it
			// was set.
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "send APDU exception: "+e.getMessage());
		}

		return rapdu;
	}
}
