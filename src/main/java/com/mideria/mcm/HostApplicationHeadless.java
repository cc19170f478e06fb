package com.mideria.mcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mideria.i18n.TranslateHelper;
import com.mideria.se.SecureElementLogger;

import java.util.ArrayList;

/**
 * Provides an implementation of HostApplication channeling events to the 
 * callback given.
 */
public final class HostApplicationHeadless extends HostApplication
{

	private HostCallback mApplicationObjectToForwardTo;
	
	public HostApplicationHeadless(HostThread host, SecureElementLogger theLog, Context context, HostCallback applicationObjectToForwardTo) 
	{
		super();
		theHost = host;
		this.theLog = theLog;
		mContext = context;
		mApplicationObjectToForwardTo = applicationObjectToForwardTo;
		this.securityAnswers = new ArrayList<String>();
	}

	//
    // Abort and display an error severity dialog - some terminal error occurred
    //
    public void abort(int errorLevel, String errorMessage)
    {
    	mApplicationObjectToForwardTo.onFailure(errorLevel, errorMessage);
    }
    
    public void cardLayoutData(String name, String units, String layoutXML)
    {
    	// Not implemented
    }    
    
    //
    // Display custom translated dialog
    //
    public void displayDialog(String title, String message)
	{        
    	Log.wtf("com.mideria.mcm", "Using obsolete function displayDialog with title " + title + ", message " + message);
    	// Not implemented
    }
    
    //
    // Display custom translated error dialog
    //
    public void displayErrorDialog(String title, String message)
	{        
    	mApplicationObjectToForwardTo.onMessage(title, message);
    }

    //
    // Display custom translated dialog with options
    //
    public int displayPopup(String title, String message, String[] options)
	{        
    	Log.e("com.mideria.mcm", "displayPopup not implemented");
    	return 0;
    }
    
    //
    // Obsolete completion callback
    //
    public void done(int errorLevel, String errorMessage, String errorPopupButton, String tokenSerial)
    {
       	Log.wtf("com.mideria.mcm", "Using obsolete function done with state " + errorLevel + ", caption " + errorMessage + ", msg " + errorPopupButton + ", payload" + tokenSerial);
    	// Not implemented
    }
    
    public void startingRetries()
    {
    	// Not implemented
    }

    public void endingRetries() 
    {
    	// Not implemented    	
    }

    //
    // Get job id, password from popup
    //
    public String getAnswerToQuestion(String key, String question, String qValues)
    {
    	Log.d("com.mideria.mcm", "getAnswerToQuestion start");
    	if(workflowAborted)
    	{
			answer = null;
			Log.i("com.mideria.mcm", "getAnswerToQuestion aborted");
			return answer;
		}
    	// Could be anything we're asking for next
    	// Hopefully we've always got a key to tell us what we are being asked for here
		if(key.equalsIgnoreCase(HostApplication.JOB_ID_TRANSLATION_ID))
		{
			answer = theHost.getJobId();
		}
		else if(key.equalsIgnoreCase(HostApplication.PFX_PWD_TRANSLATION_ID))
		{
			answer = theHost.getOtp();
		}
		else
		{
			String translated = TranslateHelper.translateFromThread(theHost, key);
			String displayTitle = getWorkflowTitle();
			setAnswer(null);
			mApplicationObjectToForwardTo.onMessageDetail(displayTitle, translated, qValues);
			lock();
			// Did we get interrupted 
			if(workflowAborted)
			{
				answer = null;
				Log.i("com.mideria.mcm", "getAnswerToQuestion aborted");	
				return answer;
			}
		}
   	
        if (theLog.isConsoleEnabled())
        {        
	        int nResult = 0;
	        if (answer == null || answer.isEmpty())
	        {
	        	nResult = -1;
	        }
	        theLog.writeLog("::ANSWER TO QUESTION::");
	        theLog.writeSecretLog(answer);
	    	theLog.writeLog("::END::" + nResult);
        }
    	
		Log.d("com.mideria.mcm", "getAnswerToQuestion finish");
        return answer;
    }

    //
    // Get security answer from Authenticate Identity
    //
    public String getSecurityAnswer(int index)
    {
    	return securityAnswers.get(index);
    }

    //
    // Show error - validation, mainly - throws popup no terminal error
    //
    public void localError(int errorCode, String errorMessage)
    {
    	mApplicationObjectToForwardTo.onCodeMessage(errorCode, errorMessage);    	
    }

    // Same but with extra details
    public void localError(int errorCode, String errorMessage, String unitName, String method, String specific)
    {
    	// Some info can be empty, discard that info
    	if(method == null || method.compareTo("0") == 0)
    	{
    		method = null;
    	}
    	mApplicationObjectToForwardTo.onErrorDetails(errorCode, errorMessage, unitName, method, specific);
    }
    
    public void pause(int duration)
    {
    	try 
    	{
			Thread.sleep(duration);
		} 
    	catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
    }
    
    public String promptForLogonName()
    {
    	Log.e("com.mideria.mcm", "promptForLogonName");
        return null;
    }
    
    public String promptForNewUserPinConfirm()
    {
    	Log.e("com.mideria.mcm", "promptForNewUserPinConfirm is deprecated no implemention");
    	return null;
    }

    //
    // Get token poicy (the PIN policy), and prompt the user to enter a new token pin
    public String promptForNewUserPinWithConfirmAndPolicy(String text, String text2, String promptToUser1, String promptToUser2, String policy, int numbers, int length, String fontname)
    {
    	Log.d("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy start");
    	if(workflowAborted)
    	{
			answer = null;
			Log.i("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy aborted");
			return answer;	
		}

    	// These translations are looked up but their results are not used.
    	getWorkflowTitle();
    	TranslateHelper.translateFromThread(theHost, "891021");
		TranslateHelper.translateFromThread(theHost, "9000631");
		TranslateHelper.translateFromThread(theHost, "891020");
		TranslateHelper.translateFromThread(theHost, "891022");
		TranslateHelper.translateFromThread(theHost, "883010");
		setAnswer(null);
		
		// Ask the host for the user pin
		mApplicationObjectToForwardTo.onRecord(text, text2, promptToUser1, promptToUser2, policy, numbers, length, fontname);

		lock();
		if(!workflowAborted)
		{
			if (theLog.isConsoleEnabled())
			{        
		        theLog.writeLog("::PIN Confirm::");
		        theLog.writeSecretLog(answer);
				theLog.writeLog("::END::" + 0);
			}
	   		Log.d("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy finish");
		}
		else
		{
			answer = null;
			Log.i("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy aborted");
		}
         
		return answer;	
    }
    
    //
    // Ask the user to answer the challenge / security questions
    //
    public int promptForPassPhrases(String title, String[] values, String[] keys)
    {   	
    	int status = 0;
    	Log.d("com.mideria.mcm", "promptForPassPhrases start");
    	if(workflowAborted)
    	{
			Log.i("com.mideria.mcm", "promptForPassPhrases aborted");
			return -1;
    	}
		//set out the security question items in the UI
		String sqValue;
		
		// Process the array of key pointing to values
		// And get the values 
		if(keys != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				String sqKey = keys[i];
				// Keys not set is used for invalid questions and not set
				if (!sqKey.isEmpty() && !sqKey.equals("0"))
				{
					sqValue = TranslateHelper.translateFromThread(theHost, sqKey);
		        	if ((sqValue != null) && !sqValue.isEmpty())
		        	{
		        		values[i] = sqValue;
		        	}
				}
			}
		}
		
    	securityAnswers.clear();   	
		mApplicationObjectToForwardTo.onList(title, values);

		lock();

		if(workflowAborted)
		{
			status = -1;
			Log.i("com.mideria.mcm", "promptForPassPhrases aborted");
		}
		else
		{
			if(securityAnswers.size() <= 0)
			{
				status = -1;
			}
			
			if (theLog.isConsoleEnabled())
			{ 
				theLog.writeLog("::PASS PHRASE::");
				if (securityAnswers.size() >= 2)
				{
					theLog.writeSecretLog(securityAnswers.get(0));
					theLog.writeSecretLog(securityAnswers.get(1));
				}
				theLog.writeLog("::END::" + status);
			}
	        			
			Log.d("com.mideria.mcm", "promptForPassPhrases finish");
		}
		
		return status;
    }
    
    //
    // Ask the user for the current User PIN
    //
    public String promptForUserPin(int pinType, boolean firstAttempt)
    {
    	Log.d("com.mideria.mcm", "promptForUserPin start");
    	if(workflowAborted)
    	{
			answer = null;
			Log.i("com.mideria.mcm", "promptForUserPin aborted");
			return answer;
		}
    	getWorkflowTitle(); 
    	TranslateHelper.translateFromThreadWithId(theHost, "891353", R.string.pin_header_title);
    	TranslateHelper.translateFromThreadWithId(theHost, "891325", R.string.pin_title);
    	setAnswer("");
    	mApplicationObjectToForwardTo.onFlag(pinType, firstAttempt);

		lock();
		if(!workflowAborted)
		{
	        if (theLog.isConsoleEnabled())
	        {        
		        theLog.writeLog("::User PIN::");
		        theLog.writeSecretLog(answer);
		        theLog.writeLog("::END::" + 0);
	        }
  	   		Log.d("com.mideria.mcm", "promptForUserPin finish");
        }
        else
        {
    		answer = null;
    		Log.i("com.mideria.mcm", "promptForUserPin aborted");
        }

    	return answer;    
    }
    
    /**
     * Ask the user for the remote unlock PIN, see promptRemotePinUnlock.
     */
    public String remotePinUnlock(String errorMessageKey, String fixedPIN)
    {
        return promptRemotePinUnlock(errorMessageKey, fixedPIN);
    }
    
    //
    // Ask the user to chose either to wipe the device, enter the remote unlock pin or
    // leave the pin blocked for now
    //
    public int promptForSelectOption(String title, String key, String details, String[] buttons, String[] descriptions, String[] keys)
    {
    	Log.d("com.mideria.mcm", "promptForSelectOption start");
       	if(workflowAborted)
    	{
			Log.i("com.mideria.mcm", "promptForSelectOption aborted");
			return -1;
		}
       	
		String promptText = TranslateHelper.translateFromThread(theHost, key);	
		
		String[] optionDetails = new String[buttons.length];
		for (int i = 0; i < optionDetails.length; ++i)
			optionDetails[i] = TranslateHelper.translateFromThread(theHost, keys[i]);
		
		String cancelBtn = TranslateHelper.translateFromThreadWithId(theHost, key, R.string.cancel_mobile_identity_reason );
    	if(key.equalsIgnoreCase("890004"))
    	{
    		cancelBtn = TranslateHelper.translateFromThreadWithId(theHost, "891343", R.string.cancel_mobile_identity_reason );
    	}
    	else if(key.equals("892013"))
    	{
    		// Select the first option without asking the user
    		selectedOption = 0;
    		return selectedOption;
    	}
    	setSelectedOption(-1);
    	mApplicationObjectToForwardTo.onDetailsArray(cancelBtn, null, promptText, details, optionDetails);
    	
    	lock();
    	if(!workflowAborted)
		{
	        if (theLog.isConsoleEnabled())
	        {
	    		theLog.writeLog("::SELECT OPTION::\n" + selectedOption);    	
	    		theLog.writeLog("::END::" + 0);
	        }
    		Log.d("com.mideria.mcm", "promptForSelectOption finish");
    		return selectedOption;
		}
		Log.i("com.mideria.mcm", "promptForSelectOption aborted");
		return -1;
    }
    
    /**
     * Ask the host for the PIN used to unblock the token.
     * @param tokenSerialNumber - the serial number of the token being unblocked
     * @param originalMessage - the initial text to go with the prompt
     * @return the PIN entered by the user, or null if the workflow was aborted
     */
    private String promptRemotePinUnlock(String tokenSerialNumber, String originalMessage)
    {
    	getWorkflowTitle();
    	Log.d("com.mideria.mcm", "promptRemotePinUnlock start");
    	
    	if(workflowAborted)
    	{
			answer = null;
			Log.i("com.mideria.mcm", "promptRemotePinUnlock aborted");
			return answer;
		}   			
    	
    	setAnswer(null);
    	
    	mApplicationObjectToForwardTo.onWarning(tokenSerialNumber, originalMessage);
    	
    	lock();
    	setLastError(null);
    	
        if(answer != null && !answer.isEmpty())
        {
        	if (theLog.isConsoleEnabled())
        	{        
    	        theLog.writeLog("::REMOTE_PIN_UNBLOCK::");
    	        theLog.writeSecretLog(answer);
        		theLog.writeLog("::END::" + 0);
        	}
        }
        else
        {
        	if (theLog.isConsoleEnabled())
        	{        
    	        theLog.writeLog("::REMOTE_PIN_UNBLOCK::");
    	        theLog.writeLog("null");
        		theLog.writeLog("::END::" + -1);
        	}
        }
    	
		Log.d("com.mideria.mcm", "promptRemotePinUnlock finish");
        return answer;
   	
    }
    
    //
    // Provision has been completed (or failed)
    //
    public void provisionDeviceDone(String err, String errString, String filename, String body, boolean duplicatetoken)
	{       
    	mApplicationObjectToForwardTo.onDone();
    }

    public String promptForRetryOTP(int errorCode)
    {
    	Log.d("com.mideria.mcm", "promptForRetryOTP start");
    	if(!workflowAborted)
    	{
	        setAnswer(null);
	        mApplicationObjectToForwardTo.onCode(errorCode);
	        lock();
			if(!workflowAborted)
			{
				Log.d("com.mideria.mcm", "promptForRetryOTP finish");
		        return answer;
			}
    	}
		Log.i("com.mideria.mcm", "promptForRetryOTP aborted");
		return null;
    }
    
    //
    // Notify remote exception
    //
    public void remoteError(int ndkState, String errorMessage, String errorMessage2, String errorTitle, String errorSubtitle, String duplicateToken)
    {
    	if (errorTitle.equals("90200052"))
    		errorTitle = "891315";
    	    	
    	String strTitle = TranslationKeys.getResultMessage(getWfProperties().getCurrentWorkflow(), errorMessage, errorMessage2, errorTitle);
    	if (strTitle == null || strTitle.isEmpty())
        {
    		strTitle = TranslateHelper.translateFromThread(theHost, errorTitle);
        	if(strTitle.isEmpty())
        	{
        		strTitle = errorMessage2;
        	}
        }
        
    	String strMsg = TranslateHelper.translateFromThreadWithId(theHost, "881016", R.string.contact_your_administrator);
    	
    	mApplicationObjectToForwardTo.onAction(strMsg, strTitle, errorSubtitle, duplicateToken);
    }

    public boolean retryOtpSupported()
    {
    	return false;
    }

    public void setSecurityQuestions(String [] questions)
    {
    	securityAnswers.clear();
    	if (questions == null)
    	{
    		return;
    	}
    	for (String question : questions)
    	{
    		securityAnswers.add(question);
    	}
    }
    
    //
    // Show warning
    //
    public void showExDialog(String title, String message, String strButton, int severity)
    { 
    	Log.wtf("com.mideria.mcm", "Using obsolete function showExDialog with title " + title + ", message " + message + ", button " + strButton + " requestCode " + String.valueOf(severity));
    	// Not implemented
    }

    /**
     * Remove the card layouts for the workflow token
     */
    public void removeCardLayouts(String workflow, String cardId)
    {
    	// Not implemented
    }
    
    public void showProgressView()
	{
    	Log.e("com.mideria.mcm", "showProgressView() not implemented for headless");
    }
    
    public void showProgressView(Bundle bundle)
    {
    	mApplicationObjectToForwardTo.onState(bundle);
    }
    
    public void updateRetryCount(int attemptsLeft, int maxAttempts)
    {
    	// Not implemented
    }
}
