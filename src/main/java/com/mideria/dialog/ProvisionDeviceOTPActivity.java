/*
 * Collects the one-time password used to provision the device, or passes it straight through when
 * the intent already holds one. With a job id above zero, the OTP is returned to the caller as an
 * activity result together with the device id, URL and job. Otherwise it is given to the host's
 * current application. When the manual-entry screen opens with MaximumNumberOfAttempts set, it
 * counts one more failed attempt and shows how many remain. At zero it clears the OTP, unlocks the
 * application and finishes with result code 2.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.IntentExtras;
import com.mideria.util.Logger;
import com.mideria.util.PrefsUtils;
import com.mideria.util.StringUtils;

/**
 * Activity to prompt for the OTP used to provision the device.
 * When running as a job, the OTP is passed back to the caller as the activity result.
 */
public class ProvisionDeviceOTPActivity extends BaseWorkflowActivity implements View.OnClickListener  {
	private int jobId;
	private String deviceId;
	private String url;
	private EditText otpField;
	private String otp;
	private boolean otpSubmitted;
	
	/**
	 * Static, so the count survives across instances within the process; onCreate increments it
	 * for each entry screen opened with a maximum and resets it to 0 when no maximum is given.
	 */
	private static int failedAttempts = 0;
	
	/**
	 * Packs the job, device id, URL and OTP into a RESULT_OK intent for the caller and resets the
	 * stored job state before finishing; the start state is the ordinal of
	 * START_SMS_DEVICE_PROVISION.
	 */
	private void finishWithResult() {
		int startState;
		Intent i;			
		Logger.log("Collecting now", jobId);
		startState = IntentExtras.ActivityCode.START_SMS_DEVICE_PROVISION.ordinal();
	    i = new Intent();
	    i.putExtra("com.mideria.mcm.start_state", startState)
	    .putExtra("startUpMode", "provisionDevice")
	    .putExtra(IntentExtras.job, Integer.toString(jobId))
	    .putExtra(IntentExtras.guid, deviceId)
	    .putExtra(IntentExtras.url, url)
	    .putExtra(IntentExtras.otp, otp);
	    setResult(Activity.RESULT_OK, i);
	    // set job status back to idle
	    PrefsUtils.putInt(getApplicationContext(), "job", 0); // IDLE
	    finish();
	}
	
	private void submitOtp() {
		getHostThread().getCurrentApplication().setOTP(otp);
		resetAndFinish();
	}
	
	/**
	 * Announces only the title view's text, which onCreate sets on the manual-entry path.
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
	 
		TextView activityTitle = (TextView)findViewById(R.id.title);
		event.getText().add(activityTitle.getText());
	
	    return true;
    }
	
	@Override
	public void onBackPressed() {
		if(otpSubmitted) {
			finishWithCancel();
		} else {
            // The second argument becomes true once any failed attempt has been counted.
            promptCancel("891317", failedAttempts != 0);
		}
	}
	
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.backToMenuBtn) {
			if(otpSubmitted) {
				finishWithCancel();
			} else {
	            promptCancelAgain("891317", failedAttempts != 0);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        this.getActionBar().hide();

		otpSubmitted = false;
		Intent intent = getIntent();
		final String jobIDStr = intent.getStringExtra(IntentExtras.job);
		if(jobIDStr == null) {
			jobId = 0;
		} else {
			// A non-numeric job extra makes Integer.parseInt throw NumberFormatException; a
			// missing one gives jobId 0, which sends the OTP to the host application.
			jobId = Integer.parseInt(jobIDStr);
		}
		deviceId = intent.getStringExtra(IntentExtras.guid);
		url = intent.getStringExtra(IntentExtras.url);
		// -1 when the extra is absent, which turns attempt counting off.
		final int maxAttempts = intent.getIntExtra("MaximumNumberOfAttempts", -1);

		final String provideOtp = intent.getStringExtra(IntentExtras.otp);
		// A missing or empty OTP extra means the user must type it; otherwise no layout is
		// inflated at all.
		if(provideOtp == null || provideOtp.equals("")) {
			setContentView(R.layout.activity_provision_device_otp);
			
			final String title = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891337", R.string.enter_otp);
			
			this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			this.getActionBar().setCustomView(R.layout.custom_action_bar); 
			
			// Set the header text
			final TextView workflowTitleTextField = (TextView) findViewById(R.id.title);
			workflowTitleTextField.setText(title);
	
			// Set OTP specific texts 
			TranslateHelper.setViewText(findViewById(R.id.otpPrompt),
					getHostThread(), "891336", R.string.enter_password);
			TranslateHelper.setViewText(findViewById(R.id.enterOtp),
					getHostThread(), "891337", R.string.enter_otp);

	    	// Set the action listener for the otp field
			this.otpField = (EditText) findViewById(R.id.otpTextField);
			this.otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_NEXT) {
						InputMethodManager imm = (InputMethodManager)getSystemService(
								Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(otpField.getWindowToken(), 0);
			        	// We have entered the otp 
			        	otp = otpField.getText().toString();
						// Spaces are stripped before the emptiness check, so an entry of only
						// spaces is ignored, yet the action is still consumed.
						otp = StringUtils.removeSpaces(otp);
						if(otp.length() > 0) {
							if(jobId > 0) {
					    		// Running as a job: return the OTP to the caller
								finishWithResult();
							}
							else {
								submitOtp();
							}
						}
			        	handled = true;
			        }
			        return handled;
			    }
			}); 
			// Hook up the backToMenuBtn listener
			ImageButton btn = (ImageButton) findViewById(R.id.backToMenuBtn);
	        btn.setOnClickListener(this);

			// Example with a maximum of 3: the first counted screen leaves 2, replacing {0} with 2
			// and {1} with "s"; the second leaves 1 and deletes {1}; the third leaves 0 and ends
			// the flow.
			if(maxAttempts > -1) {
				TextView message = (TextView) findViewById(R.id.otpIncorrect);
				++failedAttempts;
				int remainingAttempts = maxAttempts - failedAttempts;
				if(remainingAttempts < 1) {
					// Out of attempts: the OTP is cleared and the application unlocked before
					// finishing with result code 2 and error details for the caller.
					getHostLogger().writeLog("An incorrect password has been entered too many times");
					getHostThread().getCurrentApplication().setOTP(null);
					getHostThread().getCurrentApplication().unlock();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("detailedMessage", getResources().getString(R.string.incorrect_otp_too_many_times));
					resultIntent.putExtra("userErrorID", "891315");
					resultIntent.putExtra("httpStatus", "");
					resultIntent.putExtra("diagnosticCode", "IA80020");
					setResult(2, resultIntent);
					finish();
				} else {
					StringBuilder msg = new StringBuilder(TranslateHelper.translateFromThreadWithId(getHostThread(), "891316", R.string.incorrect_otp));
					int startIndex = msg.indexOf("{0}");
					if(startIndex != -1) {
						msg.replace(startIndex, startIndex+3, Integer.toString(remainingAttempts));
					}
					startIndex = msg.indexOf("{1}");
					if(startIndex != -1) {
						if(remainingAttempts == 1) {
							msg.delete(startIndex, startIndex+3);
						}
						else {
							msg.replace(startIndex, startIndex+3, "s");
						}
					}
					message.setText(msg.toString());
					message.setVisibility(View.VISIBLE);
				}
			}
			else {
				// No maximum was given, so any earlier count is discarded.
				failedAttempts = 0;
			}
		}
		else {
			// Already have an Otp from the request
			// no UI actions necessary
			otp = provideOtp;
			// Finishes without showing anything, using the OTP from the request.
			finishWithResult();
		}
	}
}
