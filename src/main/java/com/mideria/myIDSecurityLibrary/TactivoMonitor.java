/*
 * Checks that the manager package is installed and, if it is, starts MTKTerminals initialisation
 * with this object as the callback. When initialized() arrives, it runs a background DeviceTask
 * that scans the listed card terminals. It then registers a broadcast receiver for attach and
 * detach intents, and each intent cancels the current scan and starts a fresh open-scan or a close
 * task. The first terminal found is wrapped in a TactivoUSBReader and registered with
 * MyIDSecurityLibraryPrivate. _tactivoDeviceName records that a reader is held, and a fair
 * single-permit semaphore guards it across tasks. stop() unregisters the receiver, closes the
 * library only if initialisation finished, and clears _performInitialisation so a later
 * initialized() returns early.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.precisebiometrics.android.mtk.api.PBInitializedCallback;
import com.precisebiometrics.android.mtk.api.mtksmartcardio.MTKTerminals;
import com.precisebiometrics.android.mtk.api.smartcardio.CardException;
import com.precisebiometrics.android.mtk.api.smartcardio.CardTerminal;
import com.precisebiometrics.android.mtk.api.smartcardio.CardTerminals;
import com.precisebiometrics.android.mtk.api.smartcardio.TerminalFactory;

import java.util.List;
import java.util.concurrent.Semaphore;

class TactivoMonitor implements PBInitializedCallback {
	
	/**
	 * The latest open-scan task, kept so that attach and detach intents can cancel it; close tasks
	 * started on detach are not stored here.
	 */
	private DeviceTask _scanTask;
	/**
	 * Recreated on every initialized() call; one permit, fair ordering, so only one task at a time
	 * tests and sets _tactivoDeviceName.
	 */
	private Semaphore _semaphore;
	private Context _context;
	/**
	 * Non-null while a reader is registered; null lets a scan register the next terminal it finds.
	 */
	private String _tactivoDeviceName;
	private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
	private BroadcastReceiver _broadcastReceiver;
	private boolean _tactivoManagerPresent;
	/**
	 * Cleared by stop(); initialized() tests it at several points and returns as soon as it is
	 * false.
	 */
	private boolean _performInitialisation;
	/**
	 * Set only at the very end of initialized(); stop() calls MTKTerminals.close only when it is
	 * true.
	 */
	private boolean _completedInitialisation;
	
	public TactivoMonitor(Context context, MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate) {
		_broadcastReceiver = null;
		_context = context;
		_myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;
		_tactivoManagerPresent = true;
		_performInitialisation = true;
		_completedInitialisation = false;
		
		// ensure intended application is present before attempting to initialise
		PackageManager packageManager = _context.getPackageManager();
		// The returned info is unused; only the NameNotFoundException matters, as it marks the
		// package as missing.
		try {
			packageManager.getPackageInfo("com.precisebiometrics.android.mtk.manager", 
					                         PackageManager.GET_ACTIVITIES);
		} 
		catch(PackageManager.NameNotFoundException e) {
			MyIDSecurityLibraryPrivate.log(Log.INFO, "Check Tactivo Manager is installed");
			_tactivoManagerPresent = false;
		}
		
		if(_tactivoManagerPresent) {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Started Tactivo initialisation");
			// Asynchronous: the outcome arrives later through initialized() or
			// initializationFailed() on this object.
			MTKTerminals.initialize(_context, this);
		}
	}
	
	/**
	 * Can run more than once, from stop() and from uninitialized(); after the first call the field
	 * is null and only a debug line is logged.
	 */
	private void unregisterReceiver() {
		if(_broadcastReceiver!=null) {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Unregistering Tactivo's BroadcastReceiver");
			_context.unregisterReceiver(_broadcastReceiver);
			_broadcastReceiver = null;
		}
		else {
			MyIDSecurityLibraryPrivate.log(Log.DEBUG, "No Tactivo's BroadcastReceiver to unregister");
		}
	}
	
    @Override	
	public void initializationFailed() {
		MyIDSecurityLibraryPrivate.log(Log.INFO, "Initialization of the Tactivo Manager failed - check its app is installed");
		MTKTerminals.close();
	}

	@Override
	public void initialized() {
		_tactivoDeviceName = null;
		_semaphore = new Semaphore(1, true);

		if(!_performInitialisation)
			return;
		
        // scan for a Tactivo that may already be attached before the BroadcastReceiver is registered
		_scanTask = new DeviceTask();
		// Started before the receiver is registered so that a reader already plugged in is found
		// without waiting for an attach intent; true selects the open scan.
		_scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
       
        // create the receiver for the Tactivo intent if smartcard reader attached
        BroadcastReceiver tactivoBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	DeviceTask task;
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering Tactivo's BroadcastReceiver's onReceive");
                String action = intent.getAction();
                if (action.equals("com.precisebiometrics.android.mtk.DEVICE_ATTACHED"))
                {
                	// The -1 default covers a missing extra; only types 1 and 3 are acted on, so
                	// anything else returns at once.
                	int deviceType = intent.getIntExtra("type", -1);
                    if(deviceType!=1 &&
                       deviceType!=3)
                    	return;
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Attached Tactivo smartcard device ID: " + intent.getIntExtra("id", -1)); 

                	// A reader is already registered, so no rescan is needed.
                	if(_tactivoDeviceName!=null) {
                		return;
                	}
                	// cancel(false) only sets the cancelled flag, and the old scan sees it at its
                	// next isCancelled check.
                	_scanTask.cancel(false);
                	_scanTask = new DeviceTask();
        			_scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                }
                else if (action.equals("com.precisebiometrics.android.mtk.DEVICE_DETACHED"))
                {
                	int deviceType = intent.getIntExtra("type", -1);
                    if(deviceType!=1 &&
                       deviceType!=3)
                    	return;
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Detached Tactivo smartcard device ID: " + intent.getIntExtra("id", -1)); 
                	
                    _scanTask.cancel(false);
                    // This close task is not stored in _scanTask, so later intents or stop()
                    // cannot cancel it.
                    task = new DeviceTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                }
            }
        };

        // register the required intents with the receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.precisebiometrics.android.mtk.DEVICE_DETACHED");
        filter.addAction("com.precisebiometrics.android.mtk.DEVICE_ATTACHED");
        
        // Rechecked so that if stop() has cleared the flag by now, no receiver is registered and
        // initialisation is not marked complete.
        if(!_performInitialisation)
			return;
        
        _context.registerReceiver(tactivoBroadcastReceiver, filter);
        // Stored so that unregisterReceiver can remove it later.
        _broadcastReceiver = tactivoBroadcastReceiver;
        
        if(!_performInitialisation)
			return;
        
		_completedInitialisation = true;
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Tactivo's completed initialisation");
	}
	
	public void stop() {
		if(_tactivoManagerPresent) {
			unregisterReceiver();
			if(_completedInitialisation)
				MTKTerminals.close();
		}
		// Cleared even when the manager is absent, so a late initialized() still returns early.
		_performInitialisation = false;
	}

	@Override
	public void uninitialized() {
		MyIDSecurityLibraryPrivate.log(Log.DEBUG, "The Tactivo Manager has become uninitialized");
		// Only the receiver is removed here; _completedInitialisation keeps its value.
		unregisterReceiver();
	}

	/**
	 * input[0] must be a Boolean: true scans for a terminal to register, false clears the held
	 * name and closes the identity source.
	 */
	private class DeviceTask extends AsyncTask<Object, Void, Void> {
		
		private void doOpenDeviceScan() {
	        // look for available readers
	        TerminalFactory terminalFactory = TerminalFactory.getDefault();
	        CardTerminals cardTerminals = terminalFactory.terminals();
	        
			if(isCancelled())
				return;
	        
	        List<CardTerminal> list;
	        try {
	            list = cardTerminals.list();
	        }
	        catch (CardException ex) {
			    MyIDSecurityLibraryPrivate.log(Log.ERROR, "Listing terminals threw exception: " + ex.getMessage());
	            return;
	        }
	
	        for(CardTerminal cardTerminal : list) {
				if(isCancelled())
					return;
	        	// Once a name is held, the loop returns; the log shows the terminal being
	        	// inspected, not the one already held.
	        	if(_tactivoDeviceName!=null) {
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Already got reader called: " + cardTerminal.getName());
	        		return;		// nothing to do
	        	}
				
				try {
					_semaphore.acquire();
				} catch (InterruptedException e) {
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting on semaphore[2]");
					return;
				}
				
	        	// For list [A, B], A is registered here; on B the check above finds a name set and
	        	// returns, so only the first terminal is used.
	        	if(_tactivoDeviceName==null) { 	// could have changed while we were blocked on the semaphore
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Found reader called: " + cardTerminal.getName());
		        	_tactivoDeviceName = cardTerminal.getName();
		        	TactivoUSBReader tactivoUSBReader = new TactivoUSBReader(_context,
		        			                                                 cardTerminal,
		        			                                                 _tactivoDeviceName);
		        	_myIDSecurityLibraryPrivate.registerTactivoIdentitySource(tactivoUSBReader);
	        	}
				else
					MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Reader instance got set whilst we were waiting");
	        	
	        	// Released on both branches so that later iterations and other tasks are not
	        	// blocked.
	        	_semaphore.release();
	        }
		}
	
		private void doCloseDevice() {
			try {
				// If the wait is interrupted, the name stays set, but the identity source below is
				// still closed.
				_semaphore.acquire();
				_tactivoDeviceName = null;
				_semaphore.release();
			} catch (InterruptedException e) {
				MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Interrupted whilst waiting on semaphore[3]");
			}
        	_myIDSecurityLibraryPrivate.closeTactivoIdentitySource();
		}
        
        @Override
		public Void doInBackground(Object... input) {
			if(isCancelled())
				return null;
			boolean openFlag = (Boolean)input[0];
			if(openFlag)
				doOpenDeviceScan();
			else
				doCloseDevice();
			return null;
		}
	}
}
