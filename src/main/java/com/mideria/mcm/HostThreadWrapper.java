/*
 * Keeps the single process-wide host state: workflow properties, the file-backed secure element
 * logger, the logging level, the registered callbacks and the running HostThread. Building the
 * instance loads the native library and gives native code the name of the Java method to call when
 * it wants to read "oid.csv". Each start call goes through initActivity. On the first successful
 * run it sets up logging, keystore and file contexts and the debug-driven ticket flags. It then
 * requires native registration to pass, refreshes the workflow properties and either gives a live
 * host thread a new pending application or builds and starts a new one. The methods that forward
 * to hostThread dereference it directly, so start must have run before they are called.
 */
package com.mideria.mcm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.mideria.ChangePinCallback;
import com.mideria.ExportCallback;
import com.mideria.FingerprintCallback;
import com.mideria.ProvisionCallback;
import com.mideria.UpdateCallback;
import com.mideria.cache.DebugFlags;
import com.mideria.i18n.LocalTranslations;
import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.ApplicationFile;
import com.mideria.myIDSecurityLibrary.MyIDSecurityLibrary.SecurityLibraryLogging;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.se.FileLogger;
import com.mideria.se.SecureElementLogger;
import com.mideria.tickets.TicketFlags;
import com.mideria.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

// Wrapper class for the Host Thread.
public class HostThreadWrapper {

	/**
	 * Created eagerly, so the native library load and the OID file setup run when the class is
	 * first used, before any start call.
	 */
	private static final HostThreadWrapper instance = new HostThreadWrapper();
	
	/**
	 * Stays true until a start gets past registration, so a start that fails registration repeats
	 * initialiseEnvironment on the next attempt.
	 */
	private boolean firstRun = true;	
	/**
	 * Set by initActivity; until then readAssetFile hits an exception here, catches it and returns
	 * null.
	 */
	private AssetManager assets;
	private final  WorkflowProperties workflowProperties = new WorkflowProperties();
	private SecureElementLogger secureElement;
	private SecurityLibraryLogging loggingLevel;
	private boolean started = false;
	
	private HostActivityListener hostActivityListener;
	private ProvisionCallback         provisionCallback;
	private ExportCallback         exportCallback;
	private ChangePinCallback         changePinCallback;
	private FingerprintCallback       fingerprintCallback;
	private UpdateCallback       updateCallback;
	/**
	 * getStateInfo returns this list itself, so every caller reads and changes the same instance.
	 */
	private final List<String> stateInfo = new ArrayList<String>();

	/**
	 * callbackName is the name of the Java method that native code calls to read the file, here
	 * readAssetFile.
	 */
	private native void initialiseOIDFile(String fileName, String callbackName);

    /**
     * Null until the first startHostThread; replaced only when the old thread has ended or been
     * interrupted.
     */
    private HostThread hostThread; 
    
	private HostThreadWrapper() {
		// Must precede the native call below, which cannot link before the library is loaded.
		loadNativeLibrary();
		initialiseOIDFile("oid.csv", "readAssetFile");
	}
	
	public static HostThreadWrapper getInstance() {
		return instance;
	}

	private void initActivity(Context mainActivity, Boolean headlessMode, HostCallback hostCallback) throws UnlicencedException 
	{		
		Log.d("com.mideria.mcm", "Starting HostThreadWrapper.initActivity");

		boolean isFirstRun = firstRun;
		initialiseEnvironment(mainActivity);		
		assets = mainActivity.getAssets();
		
		Context applicationContext = mainActivity.getApplicationContext(); 
		// Runs on every start; if it fails, nothing after it runs, so no workflow properties are
		// loaded and no thread is started.
		if(!StartupRegistration.doRegistrationWithBothContexts(mainActivity, applicationContext, getLoggingLevel(applicationContext).getValue())){
			throw new UnlicencedException("Identity Agent Framework is unlicenced");
		}
		configureWorkflowProperties(applicationContext);
		
		// The logger is built only once, so later starts reuse it and its log file is not deleted
		// again.
		if (isFirstRun) {
			createSecureElement(applicationContext);
			firstRun = false;
		}
				
		startHostThread(mainActivity, headlessMode, hostCallback);
		Log.d("com.mideria.mcm", "Exiting HostThreadWrapper.initActivity");
	}	
	
	private void startHostThread(Context mainActivity, Boolean headlessMode, HostCallback hostCallback) 
	{
		// A live thread keeps its loaded workflow properties and is not started again, since
		// starting a Java thread twice throws; only its pending application is swapped.
		if (hostThread != null && hostThread.isAlive() && !hostThread.isInterrupted())				
		{
			// Only the headless application receives hostCallback; the UI application ignores it.
			hostThread.setPendingApplication(headlessMode ? 
					new HostApplicationHeadless(hostThread, secureElement, mainActivity, hostCallback) :
					new HostApplicationUI(hostThread, secureElement, mainActivity));
		}				
		else
		{
			hostThread = new HostThread(mainActivity, "256", secureElement);
			hostThread.setPendingApplication(headlessMode ? 
					new HostApplicationHeadless(hostThread, secureElement, mainActivity, hostCallback) :
					new HostApplicationUI(hostThread, secureElement, mainActivity));
			// Properties are handed over before start so the new thread sees them from its first
			// step.
			hostThread.loadWorkflowProperties(workflowProperties);
			hostThread.start();
		}
	}
	
	private boolean configureDebugLogging(Context mainApplicationContext) 
	{		
		// Console output is turned off in every case. Logging is disabled when the debug flag is
		// off, and history is kept only when offline tickets are also on. The returned flag
		// becomes the debug or fatal level in updateLoggingLevel.
		final boolean loggingEnabled = DebugFlags.isLogEnabled();

		Logger.setConsoleOutput(false);    
		if (!loggingEnabled) {
			Logger.disableLogging();
		}	    

		if ((TicketFlags.enableOfflineTickets) && loggingEnabled)
		{
		    // Keep log history when offline tickets are enabled.
           Logger.enableHistory();
		}
		return loggingEnabled;
	}
	
	private void initialiseEnvironment(Context mainActivity) 
	{		
		// Only the first run sets up contexts and flags; later starts skip all of this.
		if (!firstRun)
		{
			return;
		}

		updateLoggingLevel(mainActivity.getApplicationContext());
		HostJavaSecureKeystore.setApplicationContext(mainActivity.getApplicationContext());
		ApplicationFile.setApplicationContext(mainActivity.getApplicationContext());
		HostJavaSecureKeystore.setProvisionerName("MideriaSoftProvisionerName");
		int resourceId = mainActivity.getResources().getIdentifier("key_store_redirection", "raw",
				mainActivity.getPackageName()); 
		if (0 != resourceId)
		{
			try {
				InputStream inputStream = mainActivity.getResources().openRawResource(resourceId);
	        	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
	        	while (bufferedReader.readLine() != null)
	        	{
	        	}
	        	bufferedReader.close();
			}
			catch (Resources.NotFoundException e)
			{
			}
			catch (IOException e)
			{				
			}
		}

		// These writes set global TicketFlags fields that nothing here resets, so they stay in
		// force for the whole process.
		if (DebugFlags.isSdEnabled()) 
		{
			TicketFlags.useExternalStorage = true;
		}		

		if (DebugFlags.isCardDeleteEnabled()) {
			TicketFlags.testMode = true;
		}

		if (DebugFlags.isMenuEnabled()) {
			TicketFlags.enableSmsCollect = true;				
			TicketFlags.enableCardImage = true;
			// The menu flag enables the ticket workflow only when offline tickets are already on.
			if (TicketFlags.enableOfflineTickets) {
			    TicketFlags.enableTicketWorkflow = true;
			}
			TicketFlags.enableSupportMenu = true;
			TicketFlags.guardMenuEnabled = false;
			TicketFlags.aboutMenuEnabled = true;			
			TicketFlags.enableOtpRetry = true;
		}

		if (DebugFlags.isListEnabled()) {
			TicketFlags.enableAdminOptions = true;
		}					
		
		TranslateHelper.setResources(mainActivity.getResources());
	}

	public static boolean isKeystoreSupported() 
	{
		try {
			// Any exception from the provisioning check is reported as unsupported rather than
			// thrown.
			return HostJavaSecureKeystore.hasBeenProvisioned();
		} catch (Exception e) {

			return false;
		}				
	}

	private void createSecureElement(Context applicationContext) {

		// Deleting the old log file at creation means each process starts with an empty log.
		secureElement = new FileLogger(applicationContext);
		secureElement.deleteLogFile();
	}

	/**
	 * Runs on every start after registration. It refreshes the version info, the serial number
	 * from the keystore's unique ID, the locale, the carrier, the device type and the translation
	 * hash.
	 */
	private void configureWorkflowProperties(Context applicationContext) 
	{
		workflowProperties.loadVersionInfo("4.1", applicationContext);
		workflowProperties.setDeviceSerialNumber(HostJavaSecureKeystore.getUniqueID());
		workflowProperties.setLanguage(TranslateHelper.getSupportedLocale());
		String carrierIdentifier = new CarrierIdProvider(applicationContext.getContentResolver()).getCarrierId();
		workflowProperties.setCarrierId(carrierIdentifier);
		workflowProperties.setDeviceType("Android PKCS");
		workflowProperties.setHashedTranslations(getTranslationHash(applicationContext));
	}

	private void updateLoggingLevel(Context applicationContext)
	{
		this.loggingLevel = configureDebugLogging(applicationContext) ? SecurityLibraryLogging.debugLogging : SecurityLibraryLogging.fatalLogging;
	}

	
	private String getTranslationHash(Context applicationContext) {
		
		String translations = LocalTranslations.getLocalTranslations(applicationContext);
		String hash = "";
		// When there are no local translations the hash stays an empty string; any other text is
		// hashed.
		if (!translations.isEmpty()) {
			hash = TranslateHelper.computeTranslationHash(translations);
		}
		return hash;
	}
	
	// Load the library here
	private void loadNativeLibrary() {
		try {
	    	System.loadLibrary("MCMAppNativeLibrary");
		} catch (UnsatisfiedLinkError linkError)
		{
			// A missing library is swallowed unless the VM reports the name "Dalvik", where the
			// error is rethrown.
			if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
				throw linkError;
			}
		}
	}
	
	// Called from native code by name.
	@SuppressWarnings("unused")
	private String readAssetFile(String fileName) 
	{
		String  theResult = null;
		try {

		    Logger.debug("file name : " + fileName);
		    InputStream is = assets.open(fileName);
		    BufferedReader bufIs = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	    	StringBuilder fileContent = new StringBuilder();	    	
	    	while (true)
	    	{
	    		int ch = bufIs.read();
	    		if (ch == -1)
	    		{
	    			break;
	    		}
	    		fileContent.append((char) ch);
	    	}
	    	theResult = fileContent.toString();	    	
	    	is.close();
	    	Logger.debug("File Copied in storage");
        }
		catch (Exception e) {

		    Logger.debug("ERROR: " + e.toString());				        
		}
		
		return theResult;
	}
	
	/**
	 * The keystore is reset first, so the unique ID read afterwards is the one it now reports.
	 * That ID goes to both the properties and the running thread, which must already exist.
	 */
	void resetKeystore(ContentResolver contentResolver)
	{
		HostJavaSecureKeystore.factoryReset();
		
		String identity = HostJavaSecureKeystore.getUniqueID();
		workflowProperties.setDeviceSerialNumber(identity);
		hostThread.setDeviceId(identity);	
	}
			
	public void start(Context mainActivity) throws UnlicencedException 
	{
		// Same as the three-argument form with the UI application and no callback.
		initActivity(mainActivity, false, null);		
	}

	// Headless mode forwards every engine prompt to hostCallback instead of showing a screen.
	public void start(Context mainActivity, Boolean headlessMode, HostCallback hostCallback) throws UnlicencedException
	{
		initActivity(mainActivity, headlessMode, hostCallback);
	}
	
	public void setChangePinCallback(ChangePinCallback listener) {
		changePinCallback = listener;
	}
	
	public void setUpdateCallback(UpdateCallback listener) {
		updateCallback = listener;
	}
	
	public void setFingerprintCallback(FingerprintCallback listener) {
		fingerprintCallback = listener;
	}
	
	public void setProvisionCallback(ProvisionCallback listener) {
		provisionCallback = listener;
	}
	
	public void setExportCallback(ExportCallback listener) {
		exportCallback = listener;
	}
	
	public void setHostActivityListener(HostActivityListener listener) {
		hostActivityListener = listener;
	}
	
	void setStarted(boolean started)
	{
		 this.started = started;
	}
	
	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}
	
	public SecurityLibraryLogging getLoggingLevel(Context appContext) 
	{	
		// Computed lazily, so the first call here also runs configureDebugLogging and its changes
		// to the logger.
		if (loggingLevel == null)
		{
			updateLoggingLevel(appContext);
		}
		return loggingLevel;
	}

	public SecureElementLogger getSecureElement() {
		return secureElement;
	}	

	public boolean isKeystoreReady() {
		// True while the keystore still allows attempts.
		return !HostJavaSecureKeystore.noAttemptsRemaining();
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	public List<String> getStateInfo() {
		return stateInfo;
	}

	public HostThread getHostThread() {
		return hostThread;
	}

	public void connectHostThread() {
		// Queues a reset that carries the current workflow properties.
		hostThread.addResetToQueue(workflowProperties);
	}
	 
	public void startProvisionDeviceWorkflow() {
		hostThread.startProvisionDeviceWorkflow(workflowProperties);
	}
	
	public HostActivityListener getHostActivityListener() {
		return hostActivityListener;
	}
	
	ProvisionCallback getProvisionCallback() {
		return provisionCallback;
	}
	
	public ExportCallback getExportCallback() {
		return exportCallback;
	}
	
	public ChangePinCallback getChangePinCallback() {
		return changePinCallback;
	}
	
	public FingerprintCallback getFingerprintCallback() {
		return fingerprintCallback;
	}

	public UpdateCallback getUpdateCallback() {
		return updateCallback;
	}
	
	public void abortNetworkRetry() {
		getHostThread().abortRetryingNetworkConnection();
	}
	
}
