package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.util.Log;

import com.precisebiometrics.android.mtk.api.smartcardio.Card;
import com.precisebiometrics.android.mtk.api.smartcardio.CardChannel;
import com.precisebiometrics.android.mtk.api.smartcardio.CardException;
import com.precisebiometrics.android.mtk.api.smartcardio.CardTerminal;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TactivoUSBReader extends USBReader {
    private static final int RESPONSE_BUFFER_SIZE = 512;
    private static final String TACTIVO_NAME = "Precise Tactivo";
    private static final long CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS = 1000; 

    private boolean _useCardStateChangeTask;
    private CardStateChangeTask _cardStateChangeTask;
    private CardTerminal _cardTerminal;
    private Card _card;
    private ByteBuffer _responseBuffer;
    private CardChannel _cardChannel;

    public TactivoUSBReader(Context context, CardTerminal cardTerminal, String name) {
    	super(context, name);
    	// The name shown is always the fixed Tactivo name. The terminal name passed in goes only
    	// to the superclass constructor.
    	_name = TACTIVO_NAME;
    	_cardTerminal = cardTerminal;
    }

    @Override
	public void closeReader() {
    	// This is cleared before the synchronized block, so an openReader() still running will not
    	// start a new state-change task after the close.
    	_useCardStateChangeTask = false;
    	synchronized(this) {
    		if(_cardStateChangeTask!=null)
    			_cardStateChangeTask.cancel(false);
    	}
    	registerClosedReader();
    	_readerState = ReaderStates.UNAVAILABLE;
    	closeCard();
    	_cardTerminal = null;
    	_responseBuffer = null;
	}
    
	private void closeCard() {

		if(_cardChannel!=null) {
			try {
				// close the channel before closing the card
				_cardChannel.close();
			} catch (CardException ex) {
				// RTODO: communicate this error to the app 
			}
			_cardChannel = null;
		}
		
		if(_card!=null) {
			try {
				// disconnect from the card and reset it
				_card.disconnect(true);
			} catch (CardException ex) {
				// RTODO: communicate this error to the app 
			}
    		_card = null;
		}
	}

    private boolean isCardPresent() {		
		boolean cardPresent = false;
		try {
			cardPresent = _cardTerminal.isCardPresent();
		}
		catch(Exception e) {
			// treat as card not being present
		}
		return cardPresent;
	}

	@Override    
	public int establishSourceConnection() {
        // The return codes are 1 when uninitialised, 0 when no card is present, 3 when a card is
        // connected (also when it already was), 4 when connecting fails, and 2 for any other
        // state.
        switch(_readerState) {
	        case UNINITIALISED:
	        	return 1;
	        case AVAILABLE:
	        	if(_card!=null)
	        		return 3;
	        	else {
		    		if(!isCardPresent())
		    			return 0;
		    		
		    		// connect to the card with auto protocol option (it will negotiate with the
		    		// reader whether T=0 or T=1)
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Card is present but not yet open");
		    		try {
					    _card = _cardTerminal.connect("*");
		            }
		            catch(CardException ce) {
		            	MyIDSecurityLibraryPrivate.log(Log.WARN, "Failed to connect to card");
		            	 _card = null;
		            	 return 4;
		            }
		
		            String protocol = _card.getProtocol();
		            // The comparison ignores case, so "t=0" also selects T=0. Every other protocol
		            // string is treated as T=1.
		            if (protocol.compareToIgnoreCase("T=0") == 0)
		            	_isT0 = true;
		            else
		            	_isT0 = false;
		            
		            byte[] atr = _card.getATR().getBytes();
		    		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "ATR: " + toHexString(atr));
		            
		            _cardChannel = _card.getBasicChannel();
		    		return 3;
	        	}
	        default:
				MyIDSecurityLibraryPrivate.log(Log.DEBUG, "establishCardConnection: reader state is unavailable");
	        	return 2;
		}
	}

	@Override
	public byte[] getATR() {
		// Precondition: a card is connected through establishSourceConnection(). Otherwise _card
		// is null.
		return _card.getATR().getBytes();
	}

	@Override
	protected void openReader(final UsbDevice device) {
		_card = null;
		_cardChannel = null;
		_readerState = ReaderStates.AVAILABLE;
		
		_responseBuffer = ByteBuffer.allocate(RESPONSE_BUFFER_SIZE);
		
		_useCardStateChangeTask = true;
		registerOpenedReader(4);
		
		// A card inserted before the task starts is reported here, because the task reports only
		// changes of state.
		if(isCardPresent())
			detectedCardInsertion();
		
		// This block pairs with the one in closeReader(), so a close that has already started
		// prevents the task from starting.
		synchronized(this) {
			if(_useCardStateChangeTask) {
				// begin waiting for card state changes
				_cardStateChangeTask = new CardStateChangeTask();
				_cardStateChangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
				_cardStateChangeTask = null;
		}
	}
		
	@Override
	protected void powerDownReader() {
		if(isCardPresent())			// if it is closing card may not be available
			closeCard();
	}

	private class CardStateChangeTask extends AsyncTask<Void, Void, Void> {
    	@Override    // what this task does when it is executed
    	protected Void doInBackground(Void... params) {
    		// wait for a state change on the card; closeReader clears the field, so the terminal is kept here
			boolean timeout;
			CardTerminal cardTerminal = _cardTerminal;
    		while(!isCancelled()) {
	    		if(isCardPresent()) {		// card present so can only detect change in direction of removal
					try {
						// The one-second timeout lets the loop check isCancelled() at least once a
						// second. A false result simply waits again.
						timeout = cardTerminal.waitForCardAbsent(CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS);
					}
					catch(CardException ce) {
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, "CardException whilst waiting for card removal");
						// Any CardException ends the task, and no further insertions or removals
						// are reported.
						break;			
					}
					if(timeout && !isCancelled())		// true when the card was removed
						detectedCardRemoval();
	    		}
	    		else {						// card not present so can only detect change in direction of insertion
					try {
						timeout = cardTerminal.waitForCardPresent(CARD_STATE_CHANGE_TIMEOUT_MILLI_SECONDS);
					}
					catch(CardException ce) {
						MyIDSecurityLibraryPrivate.log(Log.DEBUG, "CardException whilst waiting for card insertion");
						break;
					}
					if(timeout && !isCancelled())		// true when a card was inserted
						detectedCardInsertion();
	    		}
    		}

    		return null;
    	}
    }

	@Override
	public byte[] sendAPDU(byte[] capdu) {		
		if(capdu.length==0) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "Empty data to send");
			return null;
		}
		
		if(_card==null || _cardChannel==null) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command because card is not opened");
			return null;
		}

		boolean exceptionOccurred = true;
		String errorMessage = "Buffer has overflown " + RESPONSE_BUFFER_SIZE + " bytes";
		try
		{
			// rewind() sets the position to 0 so each response overwrites the last one. Afterwards
			// the position equals the response length.
			_responseBuffer.rewind();
			_cardChannel.transmit(ByteBuffer.wrap(capdu), _responseBuffer);
			exceptionOccurred = false;
		}
		catch(CardException ce) {
			errorMessage = "CardException on transmit: " + ce.getMessage();
		}
		catch(BufferOverflowException boe) {}
		
		if(exceptionOccurred) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, errorMessage);
			// The card is closed after a failed send, so the next establishSourceConnection()
			// reconnects if a card is still present.
			closeCard();
			return null;
		}

		// For example, a bare 90 00 status leaves the position at 2, so rapdu is 2 bytes long.
		byte[] rapdu = new byte[_responseBuffer.position()];
		errorMessage = "ByteBuffer has underflowed";
		try
		{
			_responseBuffer.rewind();
			_responseBuffer.get(rapdu);
			return rapdu;
		}
		catch (BufferUnderflowException e) {}
		
		MyIDSecurityLibraryPrivate.log(Log.ERROR, errorMessage);
		return null;
	}
}
