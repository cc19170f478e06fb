package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Package-private helper for MyIDSecurityLibrary that manages the identity sources
 * (USB readers and UICC) and the library's logging.
 */
final class MyIDSecurityLibraryPrivate {
    // Minimum Android logging level at which messages are output
	private static int securityLibraryLoggingLevel = Log.ASSERT;

    // Label for the Android log messages that originate from the security library
    private static final String tag = "myIDSecurityLibrary";

    // Identity readers external to the Android device
    private USBReader _acr38IdentitySource;
    private USBReader _tactivoIdentitySource;

    // Allow USB token recognition for ACR38 and Tactivo devices and allow registered token observers to be notified
    // when a device is either attached to or detached from the Android device
    private ACR38Monitor _acr38Monitor;
    private TactivoMonitor _tactivoMonitor;
    
    // Scanning for, and the registered, UICC identity source
    private ScanForUiccTask _scanForUiccTask;
    private UiccIdentitySource _uiccIdentitySource;
    
    // Keep a reference to the context 
    private Context _context;
    
    /**
     * Example: "a\r\nb" becomes "a b". The CR is dropped and the LF is replaced by a space.
     */
    private static void approvedLogMessage(int loggingLevel, String message) {
    	// Fix up to handle newline and / or carriage return in the string
    	// since the Android logger does not handle well embedded \r or \n characters
    	message = message.replaceAll("\r", "");
    	message = message.replace("\n", " ");
    	
    	// Every level except ASSERT is written through Log.println. ASSERT goes to Log.wtf.
    	if (loggingLevel != Log.ASSERT) {
    		Log.println(loggingLevel, tag, message);
    	    return; //return before default
    	}
    	Log.wtf(tag, message);
	}

    // Called from the native layer with an SDK logging level
    private static void approvedLogMessageFromJNI(int sdkLoggingLevel, String message) {
        // Does not consult securityLibraryLoggingLevel. Messages from native code are written
        // regardless of the Java-side threshold.
        approvedLogMessage(sdkLoggingLevelToAndroidLoggingLevel(sdkLoggingLevel), message);
    }

	private static int buildVersion() {
		return Build.VERSION.SDK_INT;
	}
	public static void log(int logLevel, String message) {
		// Messages below the threshold are dropped. With the default threshold of Log.ASSERT, only
		// ASSERT messages pass. With Log.WARN, WARN, ERROR and ASSERT pass and INFO is dropped.
		if (logLevel < securityLibraryLoggingLevel)
			return;

		approvedLogMessage(logLevel, message);
	}
    private boolean _deviceSupportsUICC;

    // True/false depending on whether the device "claims" to support USB Host mode
    private boolean _deviceHasUsbHostFeature;

    /**
     * Any earlier task reference is cleared first. The start is posted to the main looper because
     * AsyncTask must be started on the main thread.
     */
    private void scanForUicc() {
        _scanForUiccTask = null;

        if (_deviceSupportsUICC) {
	        Handler uiHandler = new Handler(Looper.getMainLooper());
	        uiHandler.post(new ScanForUiccRunnable(this));
        }
    }
    
    private class ScanForUiccRunnable implements Runnable {
    	public ScanForUiccRunnable(MyIDSecurityLibraryPrivate myIDSecurityLibraryPrivate) {
			_myIDSecurityLibraryPrivate = myIDSecurityLibraryPrivate;
		}

		@Override
        public void run() {
        	_scanForUiccTask = new ScanForUiccTask();
        	// THREAD_POOL_EXECUTOR lets the scan run in parallel instead of queuing behind serial
        	// tasks such as signing.
        	_scanForUiccTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _context, _myIDSecurityLibraryPrivate);
        }
    	
        private MyIDSecurityLibraryPrivate _myIDSecurityLibraryPrivate;
    }

    // Kick off the solicitation process in order to recognize USB devices during connection.
    private void scanUSB() {
        // Unless the device offers USB Host mode, there's no point in putting engines into play
        // in an effort to ferret out USB devices
        if (!_deviceHasUsbHostFeature)
            return;

        // ACR38 scanning
        _acr38Monitor = new ACR38Monitor(this._context, this);
	    
	    // PreciseBiometrics scanning
	    _tactivoMonitor = new TactivoMonitor(this._context, this);
    }

	public MyIDSecurityLibraryPrivate(Context context) {
		_context = context;
		
        // Check whether the device supports USB Host mode
        _deviceHasUsbHostFeature = _context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        if (_deviceHasUsbHostFeature) {
            log(Log.INFO, "This device supports USB Host mode scanning for recognized readers");

            log(Log.DEBUG, "Precise Biometrics library version: PBVERSION_R1H00");
        } else {
            log(Log.INFO, "USB Host mode is not available on this device");
        }
        
    	_deviceSupportsUICC = true;
    	
    	// UICC is treated as supported only up to API level 21.
    	if (buildVersion() > Build.VERSION_CODES.LOLLIPOP) {
            _deviceSupportsUICC = false;
    	}
    	
    	log(Log.INFO, _deviceSupportsUICC ? "This device supports UICC" : "UICC is not available on this device");
	}

    // Convert the logging level passed down from the JNI layer as if it were in the SDK domain to a corresponding
    // representation that the Android logging facility can understand.
    private static int sdkLoggingLevelToAndroidLoggingLevel(int sdkLoggingLevel) {
        // 5 and any unknown value map to Log.ASSERT. Used as the threshold, that lets only ASSERT
        // messages through, and those go to Log.wtf. Example: 2 gives Log.WARN.
        int androidLoggingLevel = Log.ASSERT;
        switch(sdkLoggingLevel) {
            case 0: // fatal
            case 1: // error
                androidLoggingLevel = Log.ERROR;
                break;
            case 2: // warning
                androidLoggingLevel = Log.WARN;
                break;
            case 3: // information
                androidLoggingLevel = Log.INFO;
                break;
            case 4: // debug
                androidLoggingLevel = Log.DEBUG;
                break;
            case 6: // verbose
                androidLoggingLevel = Log.VERBOSE;
                break;
            case 5: // no logging
            default:
                break;
        }

        return androidLoggingLevel;
    }

	public static void setSecurityLibraryLoggingLevel(int loggingLevel) {
		securityLibraryLoggingLevel = sdkLoggingLevelToAndroidLoggingLevel(loggingLevel);
	}
        
    public void closeACR38IdentitySource() {
        if (_acr38IdentitySource != null) {
            _acr38IdentitySource.closeReader();
            _acr38IdentitySource = null;
        }
    }

    public void closeTactivoIdentitySource() {
        if (_tactivoIdentitySource != null) {
            _tactivoIdentitySource.closeReader();
            _tactivoIdentitySource = null;
        }
    }  

    public void closeUiccIdentitySource() {
    	// Only a task in the RUNNING state is cancelled. A pending or finished task is left alone.
    	if ((_scanForUiccTask != null) && (_scanForUiccTask.getStatus() == AsyncTask.Status.RUNNING)) {
            log(Log.DEBUG, "Calling cancel on scan for UICC");
	    	_scanForUiccTask.doCancel();
    	} else {
            log(Log.DEBUG, "Scan for UICC not present or not running");    		
    	}

    	if (_uiccIdentitySource != null) {
            _uiccIdentitySource.closeReader();
            _uiccIdentitySource = null;
        }    	
    }

    /**
     * Readers are closed before their monitors are stopped.
     */
    public void onStop() {
        log(Log.DEBUG, "Entering onStop");

       	closeACR38IdentitySource();
       	closeTactivoIdentitySource();
        closeUiccIdentitySource();

        if (_acr38Monitor != null) {
            _acr38Monitor.stop();
        }
        
        if (_tactivoMonitor != null) {
            _tactivoMonitor.stop();
        }
       
        log(Log.DEBUG, "Exiting onStop");
    }

    public void registerACR38IdentitySource(ACR38USBReader newIdentitySource, UsbDevice acr38UsbDevice) {
        _acr38IdentitySource = newIdentitySource;
        // The reader is opened as soon as it is registered. The close methods above undo this.
        _acr38IdentitySource.openReader(acr38UsbDevice);
    }

    public void registerTactivoIdentitySource(TactivoUSBReader newIdentitySource) {
        _tactivoIdentitySource = newIdentitySource;
        // Tactivo is opened without a UsbDevice.
        _tactivoIdentitySource.openReader(null);
    }   

    public void registerUiccIdentitySource(UiccIdentitySource newIdentitySource) {
    	// Clearing the task reference marks the scan as finished, so closeUiccIdentitySource will
    	// not try to cancel it.
    	_scanForUiccTask = null;
    	
    	_uiccIdentitySource = newIdentitySource;
    }
}
