package com.mideria.mcm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.mideria.logging.ApplicationFile;
import com.mideria.se.SecureElementLogger;
import com.mideria.util.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Class holds all the java side callback functions for the java-ndk interface.
 * Each function in this class can either be called from the NDK side directly,
 * or when processing a message can be called depending on the messages content.
 * Each function must has associated support in the NDK, see HostApplicationHeadless
 * for implementation details.
 */
public class HostApplication 
{
	// Returns the cached WorkflowProperties object.
	protected static WorkflowProperties getWfProperties() { 

		return HostThreadWrapper.getInstance().getWorkflowProperties(); 
	}

	// Convenience method to get the localised name of the workflow currently in progress.
	protected static String getWorkflowTitle() {

		return TranslationKeys.getWorkflowTitle(getWfProperties().getCurrentWorkflow(), R.string.app_name);
	}

	public final static String EXTRA_WIFI_PRIVATE_KEY		= "com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY";
	public final static String EXTRA_WIFI_CERTIFICATE		= "com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE";
		
	public static final String JOB_ID_TRANSLATION_ID 	= "890050";
	public static final String PFX_PWD_TRANSLATION_ID 	= "890051";
	protected Context mContext;
	protected int selectedOption;
	protected String answer;
	protected String remoteUnlockPinAttempt;
	protected String logonName;
	protected byte[] mPrivateKeySerialization;
	protected byte[] mCertificateSerialization;
	protected HostThread theHost;
	protected SecureElementLogger theLog;
	protected List<String> securityAnswers;
	protected boolean workflowAborted = false;
	// Set by unlock() and taken by lock(), so an unlock that comes first is not lost
	private boolean unlockPending = false;
	protected String lastError = "";
	public static final int NO_ERROR					= 0;
	
	public HostApplication() 
	{
	}
		
	// Workflow abort
    public synchronized void clearWorkflowAborted() { workflowAborted = false; unlockPending = false; }

    public native static boolean hasCarrierPrivateKey();
	public final native boolean init();
	public void lock() 
	{
        synchronized(this) 
    	{
            try 
            {
                while (!unlockPending)
                    wait();
            } 
            catch (InterruptedException e) 
            {
    			e.printStackTrace();
            }
            unlockPending = false;
        } // synchronized
    }
	public void pause(int duration) { }
	public native static void setPrivateKeyAndCertificate(byte[] privateKey, byte[] signedByUser);
	public final synchronized void unlock() 
	{
        unlockPending = true;
        notify();
    }
    
	//
    // Callback functions for the NDK
    //
	
	public void abort(int errorLevel, String errorMessage) {	}
    
    public void cancel()
    {
    	workflowAborted = true;
    }

    public void cardLayoutData(String name, String units, String layoutXML)
    {
    }
    
    // Version from the app
    public String getAppVersion()
    {
    	return theHost.getVersionDescription();
    }
	
    // Model and Manufacturer of device
    public String getDeviceModel()
    {
    	return android.os.Build.MODEL + ", " + android.os.Build.MANUFACTURER;
    }
    
    public String getLastError()
    {
    	return lastError;
    }
    
	// Get the device identifier from the cached workflow provisioning properties.
	protected String getMobileDeviceIdentifier() {

		return getWfProperties().getCarrierId();
	}
    
    /**
     * Get the OS version of the platform
     * @return OS version from android.os.Build.VERSION.RELEASE with the "Android" padding added
     */
    public String getOSversion()
    {
    	return "Android " + android.os.Build.VERSION.RELEASE;
    }
    
    public boolean retryOtpSupported()
    {
    	// For Android, we don't support this at the moment.
    	return false;
    }

    public String getSecurityAnswer(int index)
    {
    	return null;
    }
    
    public void startingRetries()
    {
    }

    public void endingRetries()
    {
    }

    public void localError(int error, String title)
    {
    }

    // Local exception
    public void localError(int errorCode, String function, String message, String operation, String data)
    {
    }
    
    public void queueMessage(int type, String message)
    {
		if (workflowAborted)
		{
    		theHost.queueMessage(HostMessageType.eAbort, message);
    		clearWorkflowAborted();
		}
		else
		{    	
    		theHost.queueMessage(HostMessageType.values()[type], message);
		}
    }

    public void queueMessage(int type, String title, String subtitle, String gif)
    {
		if (workflowAborted)
		{
    		theHost.queueMessage(HostMessageType.eAbort, title, subtitle, gif);
    		clearWorkflowAborted();
		}
		else
		{    
    		theHost.queueMessage(HostMessageType.values()[type], title, subtitle, gif);
		}
    }

    // Remote exception
    public void remoteError(int ndkState, String title, String subtitle, String message, String message2, String key)
    {
    }

    // Save data into file
    public boolean saveFileContents(String name, String content)
    {
    	Logger.log(new Object[]{"saveFileContents start"});
        ApplicationFile appFile = new ApplicationFile(name);
        boolean written = appFile.writeToFile(content);
        Logger.log(new Object[]{"saveFileContents finish: " + written});
        return written;
    }
    public void setAnswer(String userResponse)
    {
        answer = userResponse;
    }
    // Store data into variable
    public void setLogonName(String logon)
    {
    	logonName = logon;
    }
    public void setOTP(String userResponse)
    {
    	setAnswer(userResponse);
    }
    public void setPin(String userResponse)
    {
    	setAnswer(userResponse);
    }
    
    public void clearRemoteUnlockPinData()
    {
    	setLastError(null);
    	remoteUnlockPinAttempt = "";
    }
    public void setRemoteUnlockPinData(String userPin, String fixedPIN)
    {
    	setOTP(userPin);
    	remoteUnlockPinAttempt = fixedPIN;
    }
    public void setLastError(String error)
    {
    	lastError = error;
    }
    public void setSelectedOption(int userOption)
    {
        selectedOption = userOption;
    }
    public void setSecurityQuestions(String [] questions)
    {
    	Collections.addAll(this.securityAnswers, questions);
    }
    
    public void updateRetryCount(int attemptsLeft, int maxAttempts)
    {
    	//update attemptsLeft / maxAttempts on screen
    }

    //
    // Display custom translated dialog
    //
    public void displayDialog(String title, String message)
	{        
    }
    
    //
    // Display custom translated error dialog
    //
    public void displayErrorDialog(String title, String message)
	{        
    }

    //
    // Display custom translated dialog with options
    //
    public int displayPopup(String title, String message, String[] options)
	{        
    	return 0;
    }

    public void done(int errorLevel, String errorMessage, String errorPopupButton, String tokenSerial)
    {
    }
    
    //
    // Show warning
    //
    public void showExDialog(String title, String message, String strButton, int severity)
    { 
    }

    //
    // Get the logon name
    //
    public String promptForLogonName()
    {
    	return null;
    }
    
    public String promptForNewUserPinConfirm()
    {
    	return null;
    }

    //
    // Get job id, password from popup
    //
    public String getAnswerToQuestion(String windowTitle, String questionHeading, String question)
    {      	
    	return null;
    }

    //
    // Prompt for a new user PIN with confirmation and PIN policy
    //
    public String promptForNewUserPinWithConfirmAndPolicy(String windowTitle, String questionHeading, String question, String question2, String question3, int numbers, int length, String Font)
    {     
    	return null;
    }
    
    //
    // Ask the user to answer the challenge / security questions
    //
    public int promptForPassPhrases(String windowTitle, String[] questions, String[] questionKeys)
    {
    	return 0;
    }
    
    //
    // Ask the user for the current User PIN
    //
    public String promptForUserPin(int pinType, boolean firstAttempt)
    {    
    	return null;
    }
    
    //
    // Ask the user for the remote unlock pin
    //
    public String remotePinUnlock(String errorMessageKey, String fixedPIN)
    {
    	return null;
    }
   
    //
    // Ask the user to chose either to wipe the device, enter the remote unblock pin or
    // leave the pin blocked for now
    //
    public int promptForSelectOption(String serialNumber, String titleKey,String strNotesDetails, String[] optionArray, String[] options, String[] optionDetails)
    {
    	return 0;
    }
    
    //
    // Provision has been completed (or failed)
    //
    public void provisionDeviceDone(String err, String msg, String fileName, String errMsg, boolean uniqueToken)
	{
    }
    
    //
    // Prompt the user to enter a new OTP; the value is prompted to the User using the password text field.
    public String promptForRetryOTP(int errorCode)		
    {     
    	return null;
    }

    //
    // Remove card layouts
    //
    public void removeCardLayouts(String name, String units)
    {
	}
    
    public String loadFileContents(String filename)
    {
    	Logger.log(new Object[]{"loadFileContents start"});
    	ApplicationFile appFile = new ApplicationFile(filename);
    	String data = appFile.readFromFile();
    	Logger.log(new Object[]{"loadFileContents finish"});
    	return data;
    }

    //
    // Progress display
    //
    public void showProgressView()
	{
    }
    public void showProgressView(Bundle hostProps)
	{
    }
}
