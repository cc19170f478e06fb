/*
 * Turns each callback from the host thread into an Android screen. Most prompts translate their
 * text keys through TranslateHelper, wait on BaseWorkflowActivity.awaitResumed(), and start a
 * dialog activity with its extras. They then block in lock() until the screen calls unlock(), and
 * afterwards read the shared answer, selectedOption or securityAnswers fields and check
 * workflowAborted. Error, progress and completion screens are started the same way but do not
 * block. The network-retry screen is driven through local broadcasts instead. Secret values reach
 * theLog only through writeSecretLog, and only when console logging is enabled.
 */
package com.mideria.mcm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.mideria.dialog.AlertDialogActivity;
import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.NewPinActivity;
import com.mideria.dialog.PinActivity;
import com.mideria.dialog.ProcessingActivity;
import com.mideria.dialog.ProvisionDeviceOTPActivity;
import com.mideria.dialog.QuestionActivity;
import com.mideria.dialog.RemoteUnlockActivity;
import com.mideria.dialog.RetryingNetworkConnectionActivity;
import com.mideria.dialog.SecurityQuestionsActivity;
import com.mideria.dialog.SelectMultiOptionActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.se.SecureElementLogger;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Methods that call lock() block their calling thread, so they must not run on the main looper
 * thread: that thread is needed to show the screens and to deliver the button clicks that call
 * unlock().
 */
public final class HostApplicationUI extends HostApplication {

	/**
	 * hostThread supplies translations, the job id and the OTP, and mContext starts every
	 * activity. securityAnswers begins empty and is cleared again before each pass-phrase prompt.
	 */
	public HostApplicationUI(HostThread hostThread, SecureElementLogger log, Context context){
		super();
		
		this.theHost = hostThread;
		this.theLog = log;
		this.mContext = context;
		this.securityAnswers = new ArrayList<>();
	}

	@Override
	public void abort(int state, String errMsg) {
		Logger.log("Abort start");

		BaseWorkflowActivity.awaitResumed();		

    	// CLEAR_TOP removes activities above an existing WorkflowControlActivity, and SINGLE_TOP
    	// delivers the intent to that instance instead of creating another. Start mode 5 is the
    	// only extra, and neither the state nor errMsg is passed on.
    	Intent intent = new Intent(mContext, WorkflowControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); 
    	intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 5);
        mContext.startActivity(intent);

        Logger.log("Abort finish");
    }
	
	@Override
	public void cardLayoutData(String layout, String logo, String overlay){
		Logger.log("cardLayouts start");

		// Only the layout length is logged. logo and overlay are ignored, and a null layout throws
		// NullPointerException here.
		Logger.log("cardLayout", layout.length());
		
		Logger.log("cardLayouts finish");
    }
	
	@Override
	public void displayDialog(String keyTitle, String keyMessage){
		// Shows nothing; the call is reported through Log.wtf and the method returns.
		Log.wtf("com.mideria.mcm", "Using obsolete function displayDialog with title "+keyTitle+", message "+keyMessage );
    }

	@Override
	public void displayErrorDialog(String keyTitle, String keyMessage)
	{
		Bundle bundle = new Bundle();
        // The untranslated keys go into the bundle under the BaseWorkflowActivity resource-name
        // constants and reach AlertDialogActivity as extras.
        bundle.putString(BaseWorkflowActivity.alertTitleResource, keyTitle);
        bundle.putString(BaseWorkflowActivity.messageResource, keyMessage);
        
        // Wait for other activities to dismiss before displaying the dialog
		BaseWorkflowActivity.awaitResumed();
		

    	// Display the error dialog
	    Intent intent = new Intent(mContext, AlertDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtras(bundle);
		mContext.startActivity(intent);
        
        // The caller stays blocked until the alert screen calls unlock(), so it cannot continue
        // past the error before that happens.
        lock();
    }

    @Override
    public int displayPopup(String titleKey, String messageKey, String[] options)
    {
		// Each lookup is paired with an R.string resource id, used by translateFromThreadWithId
		// alongside the key.
		String title = TranslateHelper.translateFromThreadWithId(theHost, titleKey, R.string.btn_cancel);
		String message = TranslateHelper.translateFromThreadWithId(theHost, messageKey, R.string.default_cancel_prompt);
		// The labels default to the literal Now and Later. With one option only the positive label
		// comes from options[0]; with two, both are translated; entries past index 1 are ignored.
		String positiveOption = "Now";
		if (options.length>0) positiveOption = TranslateHelper.translateFromThreadWithId(theHost, options[0], R.string.btn_yes);
		String negativeOption = "Later";
		if (options.length>1) negativeOption = TranslateHelper.translateFromThreadWithId(theHost, options[1], R.string.btn_no);

        // Wait for other activities to dismiss
        BaseWorkflowActivity.awaitResumed();
        
        // AlertDialog has to be built and shown on the main thread, so the dialog is posted to the
        // main looper rather than shown from the calling thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ShowOptionDialog(title, message, positiveOption,  negativeOption));

    	// Reset before blocking so the value read after lock() is the one written by a button: 0
    	// for positive, 1 for negative.
    	selectedOption = -1;
    	lock();
    	
    	// On confirmation of this prompt, hand over to the workflow control activity
    	if(titleKey.equals("891367") && selectedOption == 0) {
    		Intent intent = new Intent(mContext, WorkflowControlActivity.class);
            intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 13);
            mContext.startActivity(intent);
            
            return 0;
    	}

    	// Tell the SE whether the user pressed yes or no
        return selectedOption;
    }

    /**
     * Runs on the main thread. Each button stores its index in the outer selectedOption before
     * calling unlock(), so the caller blocked in displayPopup sees the choice as soon as it wakes.
     */
    private class ShowOptionDialog implements Runnable {

    	private String title, message;
    	private String positiveLabel, negativeLabel;
    	
    	public ShowOptionDialog(String title, String message, String positiveLabel, String negativeLabel){
    		this.title = title;
    		this.message = message;
    		this.positiveLabel = positiveLabel;
    		this.negativeLabel = negativeLabel;
    	}
    	
    	@Override
    	public void run() {
	        // show() has to come before findViewById and getButton, because the dialog's views and
	        // buttons exist only once it has been shown.
	        AlertDialog ad = (new AlertDialog.Builder(mContext))
	            .setTitle(title)
	            .setMessage(message)
	            .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	// POSITIVE button
	                	selectedOption = 0;
	                	
	                    // Stop blocking on requesting thread
	                    unlock();    
	                }
	            })
	            .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	// NEGATIVE button
	                	selectedOption = 1;

	                    // Stop blocking on requesting thread
	                    unlock();
	                }
	            })
	            .show();
	        
	        // Center alert message
	        View messageTextView = ad.findViewById(mContext.getResources().getIdentifier(BaseWorkflowActivity.messageResource, "id", "android"));
	        // getIdentifier resolves the view id by name in the android package. If there is no
	        // such id, or no such view, findViewById yields null and the null check skips the
	        // centering.
	        if (messageTextView!=null) ((TextView)messageTextView).setGravity(Gravity.CENTER);
        	
	        // Center alert title
	        View alertTitle = ad.findViewById(mContext.getResources().getIdentifier(BaseWorkflowActivity.alertTitleResource, "id", "android"));
	        if (alertTitle!=null){
	        	((TextView)alertTitle).setGravity(Gravity.CENTER);
	        }
	        
	        // The content descriptions repeat the labels, so accessibility services read the same
	        // text shown on the buttons.
	        ad.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(positiveLabel);
	        ad.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(negativeLabel);		    
    	}
    	
    }
    
    @Override
	public void done(int resultCode, String keyTitle, String filler, String text)
    {
		Logger.log("done start");
    	// Not used anymore
    	Log.wtf("com.mideria.mcm", "Using obsolete function done with state "+resultCode+", caption "+keyTitle+", msg "+filler+", payload"+text );
		Logger.log("done finish");
    }

	@Override
	public void endingRetries() {

		BaseWorkflowActivity.awaitResumed();

		// CLEAR_TOP removes any activities above an existing ProcessingActivity, including the
		// retry screen when it sits above one. The call does not block.
		Intent intent = new Intent(mContext, ProcessingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);

    }

	@Override
	public String getAnswerToQuestion(String question, String description, String answerType) {
		Logger.log("getAnswerToQuestion start");

		// An already aborted workflow returns null at once, without showing anything.
		if (workflowAborted) {
			answer = null;
			Logger.log("getAnswerToQuestion aborted");
			return answer;
		}
		
		// If the question prompts for a PIN check to see if the user's been in the application 
		// already and if so use the stored PIN rather than asking again
        if(question.equalsIgnoreCase(HostApplication.JOB_ID_TRANSLATION_ID)) 
        {
            // The job id key is answered straight from theHost without a screen; the key match
            // ignores case.
            answer = theHost.getJobId();
        } 
        else if(question.equalsIgnoreCase(HostApplication.PFX_PWD_TRANSLATION_ID)) 
        {
            // The PFX password key is likewise answered with the host's OTP and no screen. Both of
            // these direct answers still go through the secret log below.
            answer = theHost.getOtp();
        } 
        else 
        {
            // Every other question is translated and shown in QuestionActivity, together with the
            // workflow title and answerType under the key type.
            question = TranslateHelper.translateFromThread(theHost, question);
            
			String workflowTitle = getWorkflowTitle();
	        Bundle bundle = new Bundle();
	        bundle.putString("title", workflowTitle);
	        bundle.putString("question", question);
	        bundle.putString("type", answerType);
	                        
            // Wait for other activities to dismiss before displaying the question
    		BaseWorkflowActivity.awaitResumed();
    		
        	// Display a dialog screen to prompt the user to accept or reject a question posed by the SE
    	    Intent intent = new Intent(mContext, QuestionActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	    intent.putExtras(bundle);
    		mContext.startActivity(intent);
                
            // Cleared before blocking, so the value read after lock() is one stored during this
            // prompt.
            answer = null;
                
            // Halt the process until the activity finishes and then unblocks on this thread
            lock();
    
            // Checked again because the workflow can be aborted while the screen is open; an abort
            // returns null whatever answer holds.
            if (workflowAborted){
				answer = null;
				Logger.log("getAnswerToQuestion aborted");
				return answer;
            }
        }

        // Mask existing PIN before making it to log
        if (theLog.isConsoleEnabled()){
            // A blank answer is logged with status -1 as a cancellation, anything else with 0. The
            // answer text itself is written only through writeSecretLog.
            boolean cancelled = StringUtils.isBlank(answer);
            int error = cancelled?-1:0;
            
			this.theLog.writeLog("::ANSWER TO QUESTION::");
			this.theLog.writeSecretLog(answer);
    		this.theLog.writeLog("::END::"+error);
        }            

        // return the callback's answer
        Logger.log("getAnswerToQuestion finish");

        return answer;
    }

	@Override
    public String getSecurityAnswer(int which) {
		// which is a zero-based index into the answers from the last promptForPassPhrases. An
		// index outside the list throws IndexOutOfBoundsException, for example 2 when only two
		// answers were stored.
		return this.securityAnswers.get(which);
	}

	@Override
	public void localError(int state, String errorMsg)
    {
		Logger.log("localError start");
		// Empty strings for the codes mean none of the 503, 891362 or diagnostic-code branches in
		// buildLocalErrorBundle apply, so the generic title is used.
		Bundle bundle = buildLocalErrorBundle(errorMsg, "", "", "");
        
        BaseWorkflowActivity.awaitResumed();

        // The error screen starts without lock(), so the caller carries on immediately.
        Intent intent = new Intent(mContext, ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
        
        Logger.log("localError finish");
	}
	
	@Override
	public void localError(int state,
			 	    		 String errorMsg,
			 	    		 String errorCode,
			 	    		 String httpStatus,
			 	    		 String diagnosticCode)
	{
        Logger.log("localError start");
		// Only a non-empty errorCode leads to a screen. With an empty one the call just logs,
		// whereas the two-argument overload always starts ErrorActivity.
		if (!"".equals(errorCode))
		{
			Bundle bundle = buildLocalErrorBundle(errorMsg, errorCode, 
					    						  httpStatus, diagnosticCode);
			BaseWorkflowActivity.awaitResumed();

	        Intent intent = new Intent(mContext, ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        intent.putExtras(bundle);
	        mContext.startActivity(intent);
		}
        Logger.log("localError finish");
	}

	@Override
	public void pause(int time)
    {
    	try {
			// Sleeps the calling thread for time milliseconds. An interrupt ends the pause early;
			// its stack trace is printed and it is not rethrown.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public String promptForLogonName() {
        Logger.log("promptForLogonName start");
		// Not used anymore		    			
        logonName = null;
        Logger.log("promptForLogonName aborted");
		return logonName;
	}

	@Override
	public String promptForNewUserPinConfirm() {
        Logger.log("promptForNewUserPinConfirm is deprecated no implemention");
		// Not used anymore		    			
		return null;
	}

	@Override
	public String promptForNewUserPinWithConfirmAndPolicy(String lowerCaseRegEx,
	    		  String upperCaseRegEx,
	    		  String numbersRegEx,
	    		  String symbolsRegEx,
	    		  String allowedSymbols,
	    		  int minLength,
	    		  int maxLength,
	    		  String combineRegEx)
	{
        Logger.log("promptForNewUserPinWithConfirmAndPolicy start");
        
		if (workflowAborted) {
			answer = null;
	        Logger.log("promptForNewUserPinWithConfirmAndPolicy aborted");
			return answer;
		}
		
    	String workflowTitle = getWorkflowTitle();
    	// These prompt texts are looked up by translation key alone, with no resource fallback.
    	String newPinText = TranslateHelper.translateFromThread(theHost, "891021");
    	String pinPolicyRequirementsText = TranslateHelper.translateFromThread(theHost, "9000631");
    	String newPinPrompt = TranslateHelper.translateFromThread(theHost, "891020");
    	String confirmPinPrompt = TranslateHelper.translateFromThread(theHost, "891022");
    	String showPinText = TranslateHelper.translateFromThread(theHost, "883010");
    	
        answer = "";
        
        Bundle bundle = new Bundle();
        bundle.putString("title", workflowTitle);
        bundle.putString("newPinText", newPinText);
        bundle.putString("pinPolicyRequirementsText", pinPolicyRequirementsText);
        bundle.putString("newPinPrompt", newPinPrompt);
        bundle.putString("confirmPinPrompt", confirmPinPrompt);
        bundle.putString("showPinText", showPinText);
        // The policy values pass through unchanged: four pattern strings, the allowed symbols, the
        // length bounds, and combineRegEx under the key policyXML.
        bundle.putString("lowerPolicy", lowerCaseRegEx);
        bundle.putString("upperPolicy", upperCaseRegEx);
        bundle.putString("numberPolicy", numbersRegEx);
        bundle.putString("symbolPolicy", symbolsRegEx);
        bundle.putString("allowedSymbolsPolicy", allowedSymbols);
        bundle.putInt("minLengthPolicy", minLength);
        bundle.putInt("maxLengthPolicy", maxLength);
        bundle.putString("policyXML", combineRegEx);
        
        // Wait for other activities to dismiss before displaying the pin entry form
		BaseWorkflowActivity.awaitResumed();
		
    	// Display a dialog screen for user to enter a new PIN
	    Intent intent = new Intent(mContext, NewPinActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtras(bundle);
		mContext.startActivity(intent);
        
        // Reset to null just before blocking, so an answer left over from an earlier prompt is not
        // returned.
        answer = null;
        
        // Halt the process until the activity finishes and then unblocks on this thread
        lock();

        if (workflowAborted) {
			answer = null;
	        Logger.log("promptForNewUserPinWithConfirmAndPolicy aborted");
			return answer;
        }
        
		// Logged with a fixed status of 0, unlike getAnswerToQuestion, which logs -1 for a blank
		// answer.
		if (theLog.isConsoleEnabled()){
			this.theLog.writeLog("::PIN Confirm::");
			this.theLog.writeSecretLog(answer);
			this.theLog.writeLog("::END::"+0);
		}
		
        // return the answer, which should have the same PIN entered in both fields
        Logger.log("promptForNewUserPinWithConfirmAndPolicy finish");

		return answer;
	}

	@Override
    public int promptForPassPhrases(String infoText, 
    		   String[] questions, 
    		   String[] questionKeys) {

        Logger.log("promptForPassPhrases start");
        
		// True if PassPhrases are cancelled or not answered
		if (workflowAborted) {
	    	// The result is -1 on an abort, before or after the screen, and 0 otherwise.
	    	Logger.log("promptForPassPhrases aborted");
			return -1;
		}
		
		// Replace each question with its translation where one is available
		if (questionKeys!=null){
			// questionKeys is walked in step with questions, so it needs at least as many entries.
			// The caller's questions array is modified in place. An empty or "0" key keeps the
			// original text, and so does a translation with no text. For example, keys {"", "0",
			// "k"} can change only questions[2].
			int length = questions.length;
			for (int i=0;i<length;i++){
				String key = questionKeys[i];
				if (key.isEmpty() || key.equals("0")) continue;
				String text = TranslateHelper.translateFromThread(theHost, key);
				if (StringUtils.hasText(text)){
					questions[i] = text;
				}
			}
		}
		
		// Cleared before the screen starts, so getSecurityAnswer and the log below see only
		// answers from this prompt.
		securityAnswers.clear();
		
		// Wait for other activities to dismiss before displaying the question
		BaseWorkflowActivity.awaitResumed();
		
		// Unlike the other prompts, this intent carries no SINGLE_TOP flag and sets its extras
		// directly rather than through a Bundle.
		Intent intent = new Intent(mContext, SecurityQuestionsActivity.class);
		intent.putExtra("title", infoText);
		intent.putExtra("questions", questions);
		mContext.startActivity(intent);
    
		// Halt the process until the activity finishes and then unblocks on this thread
		lock();
		
		// True if PassPhrases are cancelled or not answered
		if (workflowAborted) {
	    	Logger.log("promptForPassPhrases aborted");
			return -1;
		}
		
		if (theLog.isConsoleEnabled()){
			this.theLog.writeLog("::PASS PHRASE::");
			// Only the first two answers are logged, and only when at least two exist. The method
			// still returns 0 when fewer were collected.
			if (this.securityAnswers.size()>=2){
				this.theLog.writeSecretLog(this.securityAnswers.get(0));
				this.theLog.writeSecretLog(this.securityAnswers.get(1));
			}
			this.theLog.writeLog("::END::"+0);
		}
		
        // Return success
		Logger.log("promptForPassPhrases finish");
		
		return 0;
	}

	@Override
	public String promptForRetryOTP(int maxAttempts) {
        Logger.log("promptForRetryOTP start");
        
		if (workflowAborted) {
	        Logger.log("promptForRetryOTP aborted");
			return null;
		}
		
        Bundle bundle = new Bundle();
        // The attempt limit is the only extra; the entered OTP comes back through the shared
        // answer field.
        bundle.putInt("MaximumNumberOfAttempts", maxAttempts);
        
        // Wait for other activities to dismiss before displaying the OTP entry form
		BaseWorkflowActivity.awaitResumed();
		
	    Intent intent = new Intent(mContext, ProvisionDeviceOTPActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtras(bundle);
		mContext.startActivity(intent);
        
        // Halt the process until the activity finishes and then unblocks on this thread
        lock();

        if (workflowAborted) {
	        Logger.log("promptForRetryOTP aborted");
			return null;
        }
        
        Logger.log("promptForRetryOTP finish");

		// Returns answer as it stands after lock(), without writing a log entry.
		return answer;
	}

	@Override
	public int promptForSelectOption(String question, String title, String defaultVal,
            String[] optionidentifers, String[] options, String[] translationKeys) {
        Logger.log("promptForSelectOption start");
        
		if (workflowAborted) {
	    	Logger.log("promptForSelectOption aborted");
			return -1;
		}
		// The caption shown above the options is the translation of the title key.
		String selectOption = TranslateHelper.translateFromThread(theHost, title);
		
		// Translate options text
		int length = optionidentifers.length;
		String[] translatedOptions = new String[length];
		for (int i=0;i<length;i++){
			translatedOptions[i] = TranslateHelper.translateFromThread(theHost, translationKeys[i]);
		}
		
		// Translate control title text
		String controlTitle = TranslateHelper.translateFromThreadWithId(theHost, title, R.string.cancel_mobile_identity_reason);
		
		// Translate sub header text
		String subHeaderTextPlain = null;
		// Two title keys change the header. For "890004" a different key is used with the same
		// fallback. For "892013" the header becomes a select-an-option text and "892013" itself
		// becomes the sub-header. All other titles leave subHeaderText null.
		if (title.equalsIgnoreCase("890004")){
			controlTitle = TranslateHelper.translateFromThreadWithId(theHost, "891343", R.string.cancel_mobile_identity_reason);
		}
		else if (title.equals("892013")){
			controlTitle = TranslateHelper.translateFromThreadWithId(theHost, "891384", R.string.select_an_option);
			subHeaderTextPlain = TranslateHelper.translateFromThreadWithId(theHost, "892013", R.string.system_not_fully_configured);
		}
		
        // Wait for other activities to dismiss before displaying the question
		BaseWorkflowActivity.awaitResumed();
							
        Bundle bundle = new Bundle();
        bundle.putString("title", controlTitle);
        bundle.putString("subHeaderText", subHeaderTextPlain);
        bundle.putString("caption", selectOption);
        bundle.putString("style", defaultVal);
        bundle.putStringArray("options", translatedOptions);
        
    	// Display a dialog screen to prompt the user to accept or reject a question posed by the SE
	    Intent intent = new Intent(mContext, SelectMultiOptionActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtras(bundle);
		mContext.startActivity(intent);
	    
		// Reset before blocking; -1 is what the caller gets if no index is stored, and it is also
		// the abort result.
		selectedOption = -1;
		
        // Halt the process until the activity finishes and then unblocks on this thread
		lock();

		if (workflowAborted){
	    	Logger.log("promptForSelectOption aborted");
			return -1;
		}
		
		if (theLog.isConsoleEnabled()){
			this.theLog.writeLog("::SELECT OPTION::\n"+selectedOption);
			this.theLog.writeLog("::END::"+0);
		}
				
		Logger.log("promptForSelectOption finish");

		return selectedOption;
	}

	@Override
	public String promptForUserPin(int attempts, boolean firstAttempt) {
        Logger.log("promptForUserPin start");
        
		if (workflowAborted) {
			answer = null;
	        Logger.log("promptForUserPin aborted");
			return answer;
		}
		
    	String workflowTitle = getWorkflowTitle();
    	String title = TranslateHelper.translateFromThreadWithId(theHost, "891353", R.string.pin_header_title);
    	String prompt = TranslateHelper.translateFromThreadWithId(theHost, "891325", R.string.pin_title);
		
        answer = "";
        
        Bundle bundle = new Bundle();
        bundle.putString("workflowTitle", workflowTitle);
        bundle.putString("title", title);
        bundle.putString("prompt", prompt);
        // attempts is passed as an int so PinActivity receives the count unchanged.
        bundle.putInt("attempts", attempts);
        // The firstAttempt flag is passed under the key "isFirstAttempt".
        bundle.putBoolean("isFirstAttempt", firstAttempt);
        
        BaseWorkflowActivity.awaitResumed();
		
    	// Display a dialog screen for user to enter their PIN
	    Intent intent = new Intent(mContext, PinActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtras(bundle);
		mContext.startActivity(intent);
        
        // Halt the process until the activity finishes and then unblocks on this thread
        lock();

        if (workflowAborted){
			answer = null;
	        Logger.log("promptForUserPin aborted");
			return answer;
        }
        
		if (theLog.isConsoleEnabled()){
			this.theLog.writeLog("::User PIN::");
			this.theLog.writeSecretLog(answer);
			this.theLog.writeLog("::END::"+0);
		}
        
        // return the callback's answer
        Logger.log("promptForUserPin finish");

		return answer;
	}

	@Override
	public boolean retryOtpSupported() {
		return true;
	}
	
	@Override
	public void showExDialog(String title, String message, String button, int id)
	{
		Log.wtf("com.mideria.mcm", "Using obsolete function showExDialog with title "+title+", message "+message+", button "+button+" requestCode "+String.valueOf(id) );
	}

	@Override
	public void showProgressView()
    {
		// Passing null details means ProcessingActivity receives only the workflow title.
		showProgressView(null);
    }
	
	@Override
	public void showProgressView(Bundle theDetails)
	{
		// Unlike the prompts, this does not wait on awaitResumed before starting the screen.
		Intent intent = new Intent(mContext, ProcessingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (theDetails!=null){
			intent.putExtras(theDetails);
		}
		// The workflow title is added after the details are copied, so it replaces any
		// workflow_title already present in theDetails.
		intent.putExtra("workflow_title", TranslationKeys.getWorkflowTitle(this.getWfProperties().getCurrentWorkflow(), R.string.provision_mobile_identity));
        mContext.startActivity(intent);
	}

	@Override
	public void startingRetries() {

		// The receiver is registered before the activity starts, so a visibility broadcast sent
		// early is not missed. await() then blocks until it arrives, and the receiver is
		// unregistered afterwards.
		ReceiverLatch receiverLatch = new ReceiverLatch();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(receiverLatch, new IntentFilter("RetryingNetworkConnectionBecameVisibleNotification"));
		
    	BaseWorkflowActivity.awaitResumed();

    	Intent intent = new Intent(mContext, RetryingNetworkConnectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);

        // Block until the retry screen reports that it is visible
        receiverLatch.await();

        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiverLatch);
	}

	/**
	 * One-shot latch. received stays true once set, so await() returns at once if the broadcast
	 * came first, and the while loop re-checks the flag after spurious wakeups.
	 */
	private static class ReceiverLatch extends BroadcastReceiver {

		private Lock guard = new ReentrantLock();
		private Condition condition = guard.newCondition();
		private boolean received = false;

		public ReceiverLatch() {
			super();
		}

		public void await() {

			guard.lock();

			try {
				while (!received) {
					// An interrupt leaves the loop without setting received, and await() returns
					// as if it had been signalled.
					condition.await();
				}
			} catch(InterruptedException e) {
			} finally {
				guard.unlock();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			guard.lock();

			try {
				received = true;
				// signal() wakes a single waiter, which is enough because each latch is awaited
				// only by the startingRetries call that created it.
				condition.signal();
			} finally {
				guard.unlock();
			}
		}
	}

	@Override
	public void updateRetryCount(int count, int total)
    {
		// Sent through LocalBroadcastManager, so only receivers in this process see it. count and
		// total travel unchanged as RetryCount and RetryLimit.
		Intent i = new Intent("RetryingNetworkConnectionUpdateNotification");
		i.putExtra("RetryCount", count);
		i.putExtra("RetryLimit", total);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
	
	@Override
	public void removeCardLayouts(String layoutIdentifier, String slotIdentifier)
    {
		// Logs only; neither identifier is used.
		Logger.log("removeCardLayouts start");
		
		Logger.log("removeCardLayouts finish");
    }

    @Override
    public void provisionDeviceDone(String payload, String caption, String keyTitle, String text, boolean displayCaption){
		com.mideria.util.Logger.logEnter();
    	
    	HostMessageType type = this.getWfProperties().getCurrentWorkflow();
    	
        BaseWorkflowActivity.awaitResumed();
    	
        // The message depends on the current workflow type and text, with collect mode. payload,
        // caption, keyTitle and displayCaption are not used.
        Intent intent = buildCompleteActivityIntent(TranslationKeys.getDoneMessage(type, text, HostThread.StartMode.eCollectMode));
        mContext.startActivity(intent);
    }
    
    private Intent buildCompleteActivityIntent(String message){
    	
    	// SINGLE_TOP reuses a CompleteActivity already on top of the task instead of creating
    	// another.
    	Intent intent = new Intent(this.mContext, CompleteActivity.class)
    						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    						
    	intent.putExtra("CaptionText", message);
    	
    	HostMessageType type = this.getWfProperties().getCurrentWorkflow();
    	
    	// WorkflowType is set only for provision, get-jobs and the two PIN-unlock workflows; any
    	// other type leaves the extra absent.
    	if (type == HostMessageType.eProvisionDevice){
    		intent.putExtra("WorkflowType", "WorkflowTypeProvisionDone");    		
    	}
    	else if (type == HostMessageType.eGetJobs){
    		intent.putExtra("WorkflowType", "WorkflowTypeRenewalDone");    		
    	}
    	else if (type == HostMessageType.ePinUnblock || type == HostMessageType.eRemotePinUnlock){
    		intent.putExtra("WorkflowType", "WorkflowTypePinUnlockDone");    		
    	}
    	
    	PrivateKey wifiPrivateKey = null;
    	X509Certificate wifiCert = null;
    	
    	// A null or zero-length serialization is skipped. A failed inflate yields null, so the
    	// matching extra is simply left out.
    	if (mPrivateKeySerialization != null && mPrivateKeySerialization.length != 0)
    	{
    		wifiPrivateKey = (PrivateKey) inflateObjectFromSerialization(mPrivateKeySerialization);
    	}    	
    	if (mCertificateSerialization != null && mCertificateSerialization.length != 0)
    	{
    		wifiCert = (X509Certificate) inflateObjectFromSerialization(mCertificateSerialization);
    	}    	
    	if (wifiPrivateKey != null) {
    		// PrivateKey and X509Certificate are Serializable in the Java security API, so they
    		// travel in the intent as Serializable extras.
    		intent.putExtra(EXTRA_WIFI_PRIVATE_KEY, wifiPrivateKey);
    	}
    	if (wifiCert != null) {
    		intent.putExtra(EXTRA_WIFI_CERTIFICATE, wifiCert);
    	}

    	return intent;
    }

	// Inflates a java object from its serialization
	private Object inflateObjectFromSerialization(byte[] serialization)
	{
		Object inflatedObject = null; // Return (Object) null if something is wrong.
		
		try {
			// Get the serialization inflated.
			ByteArrayInputStream bais = new ByteArrayInputStream(serialization);
			// Reads exactly one object from the bytes; anything after it is ignored.
			ObjectInputStream ois = new ObjectInputStream(bais);
			inflatedObject = ois.readObject();
			
		} catch (Exception e) {
			// If there is an exception, report it, and allow
			// the null to flow onward to indicate failure.
			if (e.getClass() == ClassNotFoundException.class)
			{
				// Every exception, including an IOException from a truncated stream, ends up as a
				// null result. Only the ClassNotFoundException case omits the exception text from
				// the log.
				Logger.error("inflateObjectFromSerialization throws ClassNotFoundException");
			}
			else
			{
				Logger.error("inflateObjectFromSerialization throws exception: " + e.toString());
			}
		}
		
		return inflatedObject;
	}
	
    @Override
    public void remoteError(int state, String message, String exception, String errorCode, String httpStatus, String diagnosticCode){
		com.mideria.util.Logger.log("remoteError start");
		// The arguments shift by one: message fills the bundle builder's title parameter and
		// exception fills its message parameter.
		Bundle bundle = buildRemoteErrorBundle(message, exception, 
											   errorCode, httpStatus, 
											   diagnosticCode);
        
        // As with localError, the screen starts without lock(), so the caller continues at once.
        BaseWorkflowActivity.awaitResumed();

        Intent intent = new Intent(mContext, ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
                
		com.mideria.util.Logger.log("remoteError finish");
    }
    
	private Bundle buildLocalErrorBundle(String errorMsg, String errorCode, 
										 String httpStatus, String diagnosticCode)
	{
		String title;
		// HTTP 503 picks the server-busy title and any other status the contact-admin title.
		// errorCode 891362 then overrides that, and diagnostic codes IA17018 and IA17019 override
		// everything because their check runs last. For example, status 503 with IA17018 gives the
		// check-device-time title and a null errorText.
		if (httpStatus.contentEquals("503"))
			title = TranslateHelper.translateFromThreadWithId(theHost, "2000041", R.string.server_busy_try_later); //Server busy please try again later
		else
			title = TranslateHelper.translateFromThreadWithId(theHost, "891331", R.string.myid_contact_admin);
		
		if (errorCode.equalsIgnoreCase("891362")) {
			title = TranslateHelper.translateFromThreadWithId(theHost,"891363",R.string.myid_contact_admin);
		}
		
		// The message is chosen in order: the errorCode translation if it is non-empty, then
		// errorMsg if it is non-empty, and otherwise a translation of errorCode with the
		// local-error resource fallback.
		String exceptionMessage = TranslateHelper.translateFromThread(theHost, errorCode);
		
		if(exceptionMessage.isEmpty()){
			if (errorMsg.isEmpty()){
				errorMsg = TranslateHelper.translateFromThreadWithId(theHost, errorCode, R.string.myid_local_error);
			}
		}else{
			errorMsg = exceptionMessage;
		}
		
		if (httpStatus.contentEquals("503"))
			errorMsg = null; //hide error
		
		if (diagnosticCode.equalsIgnoreCase("IA17018") || diagnosticCode.equalsIgnoreCase("IA17019"))
			title = TranslateHelper.translateFromThreadWithId(theHost, "2000003", R.string.check_device_time); //Check device time
		
		Bundle bundle = new Bundle();
		bundle.putString("errorText", errorMsg);
		bundle.putString("CaptionText", title);
		bundle.putString("HttpStatus", httpStatus);
		bundle.putString("DiagnosticCode", diagnosticCode);
		// Retry visibility is read from the current workflow properties at the moment the bundle
		// is built.
		bundle.putBoolean("RetryVisbility", this.getWfProperties().isRetryVisible());
			
		return bundle;
	}
	
	private Bundle buildRemoteErrorBundle(String title, String message, 
			 							  String errorCode, String httpStatus, 
			 							  String diagnosticCode)
	{
		String finallyMessage;
		// Handle 90200052 before getting the translations so the appropriate message is shown
		// Server error 90200052 appears as workflow error 891315	
		if (errorCode.equals("90200052")) 
		{
			errorCode = "891315";
		}

		// TranslationKeys decides first, using the workflow type, the title, the message and the
		// possibly remapped code. Only if it yields null or empty is errorCode translated, and if
		// that is also empty the raw message is used. For example, "90200052" is looked up as
		// "891315".
		finallyMessage = TranslationKeys.getResultMessage(this.getWfProperties().getCurrentWorkflow(), title, message, errorCode);
		String exceptionMessage = null;
		if (finallyMessage==null || finallyMessage.isEmpty())
		{
			exceptionMessage = TranslateHelper.translateFromThread(theHost, errorCode);
			if (exceptionMessage.isEmpty())
				finallyMessage = message;
			else
				finallyMessage = exceptionMessage;
		}
		
		// The incoming title is used only in the lookup above; the caption is always the
		// contact-administrator text.
		title = TranslateHelper.translateFromThreadWithId(theHost, "881016", R.string.contact_your_administrator);
		
		Bundle bundle = new Bundle();
        bundle.putString("CaptionText", title);
        bundle.putString("errorText", finallyMessage);
        bundle.putString("HttpStatus", httpStatus);
        bundle.putString("DiagnosticCode", diagnosticCode);
        bundle.putBoolean("RetryVisbility", this.getWfProperties().isRetryVisible());
        
        return bundle;
	}
	
    @Override
	public String remotePinUnlock(String keyTitle, String message)
	{
		// Passes message through as the unlock challenge shown to the user.
		return promptRemotePinUnlock(keyTitle, message);
    }
	
	private String promptRemotePinUnlock(String keyTitle, String unlockCode){
		String titleText = getWorkflowTitle();
        Logger.log("promptRemotePinUnlock start");
		
        // Cleared before the abort check, so both the aborted path and the normal path start from
        // null.
        answer = null;
        
        if (workflowAborted) {
			answer = null;
	        Logger.log("promptRemotePinUnlock aborted");
			return answer;
        }
		
    	Bundle bundle = new Bundle();
        bundle.putString("workflowTitle", titleText);
        bundle.putString("serialNumber", keyTitle);
        bundle.putString("unlockChallenge", unlockCode);
        // The last error goes to this screen and is cleared after lock(), so each error is passed
        // to one unlock screen only. remoteUnlockPinAttempt is sent as it stands.
        bundle.putString("lastError", getLastError());
        bundle.putString("remoteUnlockPinAttempt", remoteUnlockPinAttempt);
        
        // Wait for other activities to dismiss before displaying the unlock screen
		BaseWorkflowActivity.awaitResumed();
		
    	// Display a dialog screen for the user to enter the unlock code
	    Intent intent = new Intent(mContext, RemoteUnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    intent.putExtras(bundle);
		mContext.startActivity(intent);

        // Halt the process until the activity finishes and then unblocks on this thread 
        lock();
        setLastError(null);
        
		// A blank answer is logged as the literal null with status -1; anything else goes through
		// writeSecretLog with status 0.
		if (StringUtils.isBlank(answer)){
			if (this.theLog.isConsoleEnabled()){
				this.theLog.writeLog("::REMOTE_PIN_UNBLOCK::");
				this.theLog.writeLog("null");
				this.theLog.writeLog("::END::"+-1);
			}
		}
		else{
			if (this.theLog.isConsoleEnabled()){
				this.theLog.writeLog("::REMOTE_PIN_UNBLOCK::");
				this.theLog.writeSecretLog(answer);
				this.theLog.writeLog("::END::"+0);
			}
		}
					
		Logger.log("promptRemotePinUnlock finish");
		
		return answer;
    }
}
