/*
 * Base activity that gives workflow screens their shared behaviour through the process-wide
 * HostThreadWrapper singleton. It covers a Yes/No cancel prompt that can also cancel the current
 * host application, a static resume gate that background threads wait on, and saving and restoring
 * workflow state so the library can restart after the process is killed. It also builds diagnostic
 * text and email, delivers pending result callbacks once each, and builds intents that return to
 * the workflow control or main menu screens. The resume gate and the callbacks are shared by every
 * instance, so any subclass's pause or resume affects all waiters.
 */
package com.mideria.mcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.ExportCallback;
import com.mideria.FingerprintCallback;
import com.mideria.ProvisionCallback;
import com.mideria.UpdateCallback;
import com.mideria.dialog.WaitingForValidClientActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.ApplicationFile;
import com.mideria.logging.LoggerAndroid;
import com.mideria.myIDSecurityLibrary.UnlicencedException;
import com.mideria.se.SecureElementLogger;
import com.mideria.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for workflow activities; this provides functionality that is common to the
 * workflow activities.
 */
public class BaseWorkflowActivity extends Activity {

    /**
     * Names of framework view ids, looked up in the "android" package by centreDialogText to find
     * an AlertDialog's message and title views.
     */
    public static String alertTitleResource = "alertTitle";
	public static String messageResource = "message";

    protected HostThread getHostThread() {
        return HostThreadWrapper.getInstance().getHostThread();
    }

    protected SecureElementLogger getHostLogger() {
        return HostThreadWrapper.getInstance().getSecureElement();
    }

    /**
     * Set by promptCancel or promptCancelAgain and read later in finishWithCancel, when the user
     * confirms with Yes.
     */
    private boolean finishAfterDismiss;

    /**
     * Static, so one gate is shared by every BaseWorkflowActivity: any instance's onPause closes
     * it and any instance's onResume reopens it.
     */
    private static Lock resumeLock = new ReentrantLock();
    private static Condition resumedCondition = resumeLock.newCondition();
    /**
     * Starts true so that awaitResumed returns at once before any activity has paused.
     */
    private static boolean resumed = true; // initially visible

    /**
     * Blocks the calling thread until onResume sets resumed back to true. The unlocked check is a
     * fast path, and the flag is checked again under the lock. An interrupt ends the wait
     * silently, so the method can return while still paused. onResume runs on the main thread, so
     * calling this there while paused would block the only call that releases it.
     */
    public static void awaitResumed() {
        if (!resumed) {
            resumeLock.lock();
            try {
                // The loop re-checks the flag after each wake-up, because await can return before
                // the condition holds.
                while (!resumed) {
                    resumedCondition.await();
                }
            }
            catch (InterruptedException ie) {
                // do nothing
            } finally {
                resumeLock.unlock();
            }
        }
    }


    /**
     * Unlocks the current host application without cancelling it, then closes the activity;
     * compare cancelHostApplication, which cancels first.
     */
    public void resetAndFinish() {
        Logger.logEnter();

        HostApplication hostApp = getHostThread().getCurrentApplication();
        hostApp.unlock();

        // And then close this dialogue
        finish();
    }

    // Finishes the activity and returns the cancel result to the caller.
    // If finishAfterDismiss is true then the host application is also canceled.
    public void finishWithCancel() {
        Logger.logEnter();

        // Both branches return RESULT_CANCELED and finish. Only the finishAfterDismiss branch also
        // cancels and unlocks the host application.
        if (finishAfterDismiss) {
            setResult(Activity.RESULT_CANCELED);
            finish();

            // finish() only schedules teardown, so this still runs on the live activity.
            cancelHostApplication();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Stores the flag, then shows the confirmation dialog; the work happens later in
     * dialogClickListener, not here.
     */
    public void promptCancel(String errorMsg, boolean finishActivityAfterDismiss) {
        Logger.logEnter();

        // Retain this for later use by finishWithCancel()
        finishAfterDismiss = finishActivityAfterDismiss;

        // Prompt the user to confirm cancellation of the workflow
        showConfirmDialog(errorMsg);
    }

    /**
     * Behaves the same as promptCancel; both store the flag and show the same dialog.
     */
    public void promptCancelAgain(String errorMsg, boolean finishActivityAfterDismiss) {
        Logger.logEnter();

        // Retain this for later use by finishWithCancel()
        finishAfterDismiss = finishActivityAfterDismiss;

        showConfirmDialog(errorMsg);
    }

    private void showConfirmDialog(String errorMsg) {
        Logger.logEnter();

        String cancelTitle = TranslateHelper.translateFromThreadWithId(getHostThread(), "891505", R.string.btn_cancel);
        // errorMsg is used as a translation id, and default_cancel_prompt is the text shown when
        // it has no translation.
        String cancelText = TranslateHelper.translateFromThreadWithId(getHostThread(), errorMsg, R.string.default_cancel_prompt);
        String yesText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891508", R.string.btn_yes);
        String noText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891509", R.string.btn_no);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(cancelTitle);
        // Not cancelable, so the back key cannot dismiss the dialog; it closes only through Yes or
        // No.
        builder.setMessage(cancelText)
                .setCancelable(false)
                .setPositiveButton(yesText, dialogClickListener)
                .setNegativeButton(noText, dialogClickListener);
        AlertDialog dialog = builder.create();
        dialog.show();

        // AlertDialog buttons exist only once the dialog has been shown, so these lookups must
        // come after show().
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Fixed English content descriptions for accessibility services, independent of the
        // translated button labels.
        b.setContentDescription("Yes");
        b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setContentDescription("No");

        centreDialogText(dialog);
    }

    /**
     * One listener serves both buttons. The positive button ends the workflow through
     * finishWithCancel; any other button just closes the dialog and leaves the activity as it was.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // We say yes - stop the workflow
                    finishWithCancel();
                    break;
                default:
                    // If user selected No then return to this dialogue
                    dialog.cancel();
            }
        }
    };



    /**
     * Tolerates a missing host thread or application. It cancels before unlocking, so the
     * application is released only after its cancel is issued.
     */
    protected void cancelHostApplication() {
        // Cancel and unlock the current host application, if any
        HostThread hostThread = getHostThread();
        if (hostThread != null) {
            HostApplication hostApp = hostThread.getCurrentApplication();
            if (hostApp != null) {
                hostApp.cancel();

                hostApp.unlock();
            }
        }
    }

	/**
	 * Builds an ACTION_SEND_MULTIPLE intent with to, cc, subject and body, then turns each
	 * attachment path into a content URI. A path that FileProvider rejects is logged and left out
	 * while the rest are kept. EXTRA_STREAM is set only when attachmentPaths is non-null and may
	 * hold an empty list. Failures to launch the chooser are logged, not thrown.
	 */
	public void sendDiagnosticEmail(Context context, String recipientEmailAddress, String ccEmailAddress, String subjectText, String bodyText, String mimeType, List<String> attachmentPaths) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType(mimeType);
		// Set the "to" address
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmailAddress});
		emailIntent.putExtra(Intent.EXTRA_CC, new String[]{ccEmailAddress});
		// Set the subject of the email
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
		// Set the body text of the email
		emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		// Add the attachments
        ArrayList<Uri> attachmentUris = new ArrayList<>();

        if(attachmentPaths != null) {
			for (String s : attachmentPaths) {
				// Create a File object from the path
				File file = new File(s);

                try {
                    // The FileProvider authority is the package name plus ".provider";
                    // getUriForFile throws unless a provider with that authority is declared.
                    String packageName = context.getPackageName()+".provider";
                    Uri fileUri = FileProvider.getUriForFile(context, packageName, file);
                    attachmentUris.add(fileUri);

                } catch (Exception ex) {
                	HostThreadWrapper.getInstance().getSecureElement().writeLog("FileProvider.getUriForFile error: " + ex.getMessage());
                }
			}

            // add attachmentUri into intent
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);

		}
		// Send it off to the Activity-Chooser
		try {
			context.startActivity(Intent.createChooser(emailIntent, "Sending email..."));
		}
		catch (Exception e)
		{
			HostThreadWrapper.getInstance().getSecureElement().writeLog("Error sending diagnostic logs email: " + e.getMessage());
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recovery runs only when the activity is being recreated (saved state present) and the
        // host thread is gone. It restarts the library, then restores the API level (default
        // "4.1") and started flag that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
            if (getHostThread() == null) {
                // if our HostThread is empty we need to start up the library again
                try {
                    // An UnlicencedException skips restoring the API level and started flag, but
                    // the saved workflow is still checked below.
                    wrapper.start(this);
                    String apiLevel = savedInstanceState.getString("com.mideria.mcm.IAVersion", "4.1");
                    wrapper.getWorkflowProperties().setApiLevel(apiLevel);
                    boolean isIA = savedInstanceState.getBoolean("com.mideria.mcm.isIA", false);
                    wrapper.setStarted(isIA);
                }
                catch (UnlicencedException ue) {
                    // ignored
                }

                // -1 marks that no workflow key was saved.
                int savedWorkflow = savedInstanceState.getInt("com.mideria.mcm.currentWorkflow", -1);
                if (savedWorkflow != -1) {
                    // Map savedWorkflow to a workflow we don't support being killed of the activity
                    HostMessageType type = HostMessageType.fromOrdinal(savedWorkflow);
                    // These four workflows cannot resume after the process is killed, so they are
                    // aborted on the restarted thread. Every other workflow is left alone.
                    switch (type) {
                        case eProvisionDevice:
                        case eProvisionIdentityAgent:
                        case eRemotePinUnlock:
                        case eGetJobs:
                            // If not supported then cancel via the host thread, if the restart made one
                            HostThread thread = getHostThread();
                            if (thread != null) {
                                thread.abort();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only clears the flag; waiters need no signal here because they are waiting for it to
        // become true.
        resumeLock.lock();
        resumed = false;
        resumeLock.unlock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeLock.lock();
        resumed = true;
        try {
            // signal wakes one waiting thread; any other waiter stays blocked until a later
            // signal.
            resumedCondition.signal();
        } finally {
            resumeLock.unlock();
        }
    }

    /**
     * Same as the two-argument form with no collect-updates parameter, so no extra is added.
     */
    protected void startWaitingForValidClient(int nextRequestCode) {
        startWaitingForValidClient(nextRequestCode, null);
    }

    /**
     * Starts the waiting screen for a result under nextRequestCode. Beforehand it registers a
     * one-shot local receiver that reconnects the host thread when
     * "WaitingForValidClientHasAppeared" is broadcast.
     */
    protected void startWaitingForValidClient(int nextRequestCode, String collectUpdatesParam1) {
        Log.d("com.mideria.mcm", "Starting activity to show waiting for valid client");
        Intent startWaitingForValidClient = new Intent(this, WaitingForValidClientActivity.class);

        if (collectUpdatesParam1 != null) {
            startWaitingForValidClient.putExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1", collectUpdatesParam1);
        }

        // Reconnect the host thread once a valid client has appeared
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("com.mideria.mcm", "Calling reset whilst waiting for valid client");
                HostThreadWrapper.getInstance().connectHostThread();
                // Unregistering inside onReceive makes the receiver fire at most once per call of
                // this method.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        };
        IntentFilter receiverFilter = new IntentFilter("WaitingForValidClientHasAppeared");
        // Registered before the activity starts, so a broadcast sent early by the waiting screen
        // is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);

        startActivityForResult(startWaitingForValidClient, nextRequestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the three keys that onCreate reads back on recreation; the workflow is stored as
        // its HostMessageType ordinal.
        WorkflowProperties wfp = HostThreadWrapper.getInstance().getWorkflowProperties();
        outState.putInt("com.mideria.mcm.currentWorkflow", wfp.getCurrentWorkflow().ordinal());
        outState.putString("com.mideria.mcm.IAVersion", wfp.getApiLevel());
        outState.putBoolean("com.mideria.mcm.isIA", HostThreadWrapper.getInstance().isStarted());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Hide the soft keyboard when a touch reaches the activity
        boolean hidden = false;

        // Returns true only when a focused view existed and hiding the keyboard was requested;
        // otherwise it returns false so the touch is treated as unhandled.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                hidden = true;
            }
        }

        return hidden;
    }

    protected void centreDialogText(AlertDialog dialog) {
        // If the framework has no id with this name, getIdentifier returns 0, findViewById returns
        // null and the view is skipped.
        int messageId = getResources().getIdentifier(messageResource, "id", "android");
        TextView messageTextView = (TextView)dialog.findViewById(messageId);
        if (messageTextView != null) {
            messageTextView.setGravity(Gravity.CENTER);
        }

        int titleId = getResources().getIdentifier(alertTitleResource, "id", "android");
        TextView alertTitle = (TextView)dialog.findViewById(titleId);
        if (alertTitle != null) {
            alertTitle.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Each clearPendingCallback overload delivers the result to the matching pending callback,
     * then clears it, so a second call is a no-op. When nothing is pending, nothing happens.
     */
    protected void clearPendingCallback(ChangePinCallback.ChangePinResult result) {
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        ChangePinCallback callback = wrapper.getChangePinCallback();
        if (callback != null) {
            callback.onResult(result);
            wrapper.setChangePinCallback(null);
        }
    }

    protected void clearPendingCallback(UpdateCallback.UpdateResult result) {
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        UpdateCallback callback = wrapper.getUpdateCallback();
        if (callback != null) {
            callback.onResult(result);
            wrapper.setUpdateCallback(null);
        }
    }

    protected void clearPendingCallback(FingerprintCallback.FingerprintResult result) {
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        FingerprintCallback callback = wrapper.getFingerprintCallback();
        if (callback != null) {
            callback.onResult(result);
            wrapper.setFingerprintCallback(null);
        }
    }

    protected void clearPendingCallback(ProvisionCallback.ProvisionResult result) {
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        ProvisionCallback callback = wrapper.getProvisionCallback();
        if (callback != null) {
            callback.onResult(result);
            wrapper.setProvisionCallback(null);
        }
    }

    protected void clearPendingCallback(ExportCallback.ExportResult result) {
        HostThreadWrapper wrapper = HostThreadWrapper.getInstance();
        ExportCallback callback = wrapper.getExportCallback();
        if (callback != null) {
            callback.onResult(result);
            wrapper.setExportCallback(null);
        }
    }

    /**
     * Builds translated "label: value" lines. For example, ids "D1", "9", "28", an empty
     * httpStatus and code "E5" give the identifier, platform and OS lines, then the diagnostic
     * code line, then the comments label followed by ": " and an empty line for the user to fill
     * in.
     */
    public String buildDiagnosticText(String deviceIdentifier, String androidOSVersion, String androidSDKVersion,
                                      String httpStatus, String diagnosticCode) {
        String deviceIdentifierName = TranslateHelper.translateFromThreadWithId(getHostThread(), "891349", R.string.mobile_device_identifier);
        String androidOSVersionName = TranslateHelper.translateFromThreadWithId(getHostThread(), "891389", R.string.mobile_platform);
        String androidSDKVersionName = TranslateHelper.translateFromThreadWithId(getHostThread(), "891390", R.string.mobile_os_version);
        String httpStatusName = TranslateHelper.translateFromThreadWithId(getHostThread(), "891377", R.string.http_status);
        String diagnosticCodeName = TranslateHelper.translateFromThreadWithId(getHostThread(), "891378", R.string.diagnostic_code);
        String mobileUserCommentsName = TranslateHelper.translateFromThreadWithId(getHostThread(), "891391", R.string.mobile_user_comments);

        StringBuilder diagnosticText = new StringBuilder(deviceIdentifierName);
        diagnosticText.append(": ");
        diagnosticText.append(deviceIdentifier);
        diagnosticText.append('\n');
        diagnosticText.append(androidOSVersionName);
        diagnosticText.append(": ");
        diagnosticText.append(androidOSVersion);
        diagnosticText.append('\n');
        diagnosticText.append(androidSDKVersionName);
        diagnosticText.append(": ");
        diagnosticText.append(androidSDKVersion);
        diagnosticText.append('\n');
        // The HTTP status and diagnostic code lines are left out when their value is null or
        // empty. The first three values are appended as given, so a null there shows as "null".
        if(httpStatus != null && !httpStatus.isEmpty()) {
            diagnosticText.append(httpStatusName);
            diagnosticText.append(": ");
            diagnosticText.append(httpStatus);
            diagnosticText.append('\n');
        }
        if(diagnosticCode != null && !diagnosticCode.isEmpty()) {
            diagnosticText.append(diagnosticCodeName);
            diagnosticText.append(": ");
            diagnosticText.append(diagnosticCode);
            diagnosticText.append('\n');
        }
        diagnosticText.append(mobileUserCommentsName);
        diagnosticText.append(": ");
        diagnosticText.append('\n');

        return diagnosticText.toString();
    }

    /**
     * Reports the header and sub header text as one accessibility announcement. ". " is added only
     * before sub header text, so a screen with only a sub header announces text starting with ".
     * ". It returns false, with nothing added, when neither view exists.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
    	// Get the text from both the header and sub header text views
    	TextView headerText = (TextView) findViewById(R.id.headerText);
    	TextView subHeaderText = (TextView) findViewById(R.id.subHeaderText);
    	String text = "";
    	if(headerText != null)
    		text += headerText.getText();
    	if(subHeaderText != null)
    		text += ". " + subHeaderText.getText();
    	if(text.length() >0)
    	{
    		event.getText().add(text);
    		return true;
    	}
    	return false;
    }

    public String getAndroidSdkInfo()
    {
    	String androidSDKVersion = Build.VERSION.RELEASE;
    	int sdkVersion = Build.VERSION.SDK_INT;
    	// For example, SDK_INT 28 with release "9" gives "Android SDK: 28 (9)".
    	return "Android SDK: " + sdkVersion + " (" + androidSDKVersion + ")";
    }

    /**
     * Reads the settings and policy file and extracts the admin address. Any failure while reading
     * or parsing yields "".
     */
    protected String getAdminEmailAddress()
    {
    	String adminEmail = "";
    	try {
    		String policyFileName = LoggerAndroid.getSettingsAndPolicyFileName();
			ApplicationFile settings = new ApplicationFile(policyFileName);
			String settingsData = settings.readFromFile();
			adminEmail = LoggerAndroid.getAdminEmailAddress(settingsData);
		}
		catch (Exception e) {
			// On failure an empty address is returned
		}
    	return adminEmail;
    }

    protected Intent buildWorkflowIntent()
    {
        // CLEAR_TOP with SINGLE_TOP brings an existing WorkflowControlActivity to the front
        // instead of stacking a new one.
        Intent appIntent = new Intent(this, WorkflowControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Pass on the diagnostic intent extras
        Intent currentIntent = getIntent();
        // Forwards HttpStatus and DiagnosticCode only when present, so absent keys are not added
        // as null extras.
        Bundle extras = currentIntent.getExtras();
        if (extras != null) {
            // Diagnostic information
            String httpStatus = extras.getString("HttpStatus");
            if (httpStatus != null) {
                appIntent.putExtra("HttpStatus", httpStatus);
            }
            String diagnosticCode = extras.getString("DiagnosticCode");
            if (diagnosticCode != null) {
                appIntent.putExtra("DiagnosticCode", diagnosticCode);
            }
        }

        // Start mode for the workflow control activity
        appIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 2);
        return appIntent;
    }

    protected Intent getMainMenuIntent() {
        // The flags are distinct bits, so adding them with + gives the same value as combining
        // them with |.
        Intent mainMenuIntent = new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP+Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // start_state 0 is passed to MainActivity on each return to the main menu.
        mainMenuIntent.putExtra("com.mideria.mcm.start_state", 0);
        return mainMenuIntent;
    }

    protected void startWorkflowControl() {
        // Same target and flags as buildWorkflowIntent, but with start mode 3 and no diagnostic
        // extras, and the activity is started directly.
        Intent appIntent = new Intent(this, WorkflowControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 3);
        startActivity(appIntent);
    }
}
