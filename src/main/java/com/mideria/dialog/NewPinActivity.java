/*
 * Collects a new PIN and its confirmation, checks them against a PIN policy and hands the accepted
 * PIN to the host's current application. onCreate takes the policy XML and length limits from the
 * intent extras, and stores or removes the saved policy through PinPolicyFile. It also fills in
 * translated captions and the policy text. The editor action on the confirmation field runs
 * checkPinPolicy, which writes the error text and announces it to accessibility services on
 * failure; success goes to submitPin. The back key and the back button both lead to returnToMenu,
 * which asks the base class to prompt for cancellation.
 */
package com.mideria.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostMessageType;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;

public class NewPinActivity extends BaseWorkflowActivity implements View.OnClickListener {

	/**
	 * Policy XML from the intent; it is passed unchanged to HostThread.doesPINMeetPolicy on every
	 * check.
	 */
	private String policyXml = null;
	private EditText newPinField = null;
	private EditText confirmPinField = null;

	/**
	 * Length limits from the intent extras, 0 when an extra is absent because Bundle.getInt
	 * defaults to 0; used for the policy text and the too-short check.
	 */
	private int minLength;
	private int maxLength;

	private TextView policyText = null;
	private TextView errorText = null;

	/**
	 * Returns whether both entries satisfy the policy and, as a side effect, writes at most one
	 * translated message into errorText; errorText and both fields must already have been set by
	 * onCreate.
	 */
	private boolean checkPinPolicy() {

		// With no host thread the check is skipped and the PIN is accepted; every translated
		// message below needs the host thread.
		if(this.getHostThread() == null) {
			return true;
		}
		
		// Check the entered PINs against the policy

		boolean match = false;
		
		// Each one-element array is an out-parameter that doesPINMeetPolicy sets, since a Java
		// method can return only one value; all start false.
		boolean[] pinMatch = new boolean[1];
		pinMatch[0] = false;
		boolean[] validPin = new boolean[1];
		validPin[0] = false;
		boolean[] validConfirmation = new boolean[1];
		validConfirmation[0] = false;
		boolean[] newPinExists = new boolean[1];
		newPinExists[0] = false;
		boolean[] confirmPinExists = new boolean[1];
		confirmPinExists[0] = false;
		boolean[] onlyRepeatingCharacters = new boolean[1];
		onlyRepeatingCharacters[0] = false;
		boolean[] onlyLetters = new boolean[1];
		onlyLetters[0] = false;
		boolean[] onlyUpper = new boolean[1];
		onlyUpper[0] = false;
		
		// The return value alone decides acceptance; the flags below only choose which message to
		// show.
		match = HostThread.doesPINMeetPolicy(this.policyXml, newPinField.getText().toString(), confirmPinField
				.getText().toString(), pinMatch, validPin, validConfirmation, newPinExists, confirmPinExists,
				onlyRepeatingCharacters, onlyLetters, onlyUpper);

		// Cleared first so that an earlier attempt's message does not linger when no branch below
		// sets a new one.
		errorText.setText("");

		// Check if the pins are valid
		if (validPin[0] && validConfirmation[0] && confirmPinExists[0]) {
			// Reached only when validPin, validConfirmation and confirmPinExists are all true.
			// With onlyRepeatingCharacters false, a PIN shorter than minLength gives key 891328,
			// but only once something has been typed, and any other length gives 891330. With it
			// true, the first false flag among pinMatch, onlyLetters and onlyUpper picks the
			// message, and if none is false the text stays empty.
			if (!onlyRepeatingCharacters[0]) {
				if (newPinField.getText().length() < this.minLength) {
					// Don't display any message if nothing has been entered
					if (newPinField.getText().length() > 0
							|| confirmPinField.getText().length() > 0) {
						this.errorText.setText(TranslateHelper.translateFromThread(
								this.getHostThread(),
								"891328"));
					}
				} else {
					this.errorText.setText(TranslateHelper.translateFromThread(
							this.getHostThread(),
							"891330"));
				}
			} else if (!pinMatch[0]) {
				this.errorText.setText(TranslateHelper.translateFromThread(
						this.getHostThread(), "883006"));
			} else if (!onlyLetters[0]) {
				this.errorText.setText(TranslateHelper.translateFromThread(
						this.getHostThread(), "891444"));
			} else if (!onlyUpper[0]) {
				this.errorText.setText(TranslateHelper.translateFromThread(
						this.getHostThread(), "891445"));
			}
		} else {
			// Any failure of validPin, validConfirmation or confirmPinExists gives this one
			// message whatever the other flags say.
			this.errorText.setText(TranslateHelper.translateFromThread(
					this.getHostThread(), "891329"));
		}

		// Spoken only on failure, and only after errorText has been set, so the announcement
		// carries the current message.
		if(!match) {
			announceError();
		}
		
		return match;
	}

	/**
	 * Sends the current errorText as a TYPE_ANNOUNCEMENT accessibility event so that a screen
	 * reader speaks it; nothing is sent while accessibility is off.
	 */
	private void announceError() {
		AccessibilityManager am = (AccessibilityManager)this.getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE); 

		if(am.isEnabled()) {

			AccessibilityEvent e = AccessibilityEvent.obtain();
			e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
			e.getText().add(this.errorText.getText());
			am.sendAccessibilityEvent(e);
		}
	}
	
	/**
	 * The cancel prompt key depends on the current workflow: device provisioning uses 891317 and
	 * every other workflow uses 891204. The true flag goes to promptCancel in both cases.
	 */
	private void returnToMenu() {
		HostMessageType type = HostThreadWrapper.getInstance()
				.getWorkflowProperties().getCurrentWorkflow();
		String message;
		switch (type) {
		case eProvisionDevice:
			message = "891317";
			break;
		default:
			message = "891204";
			break;
		}
		promptCancel(message, true);
	}

	/**
	 * Stores the new-PIN field's text on the host's current application and closes through
	 * resetAndFinish; in this class it is called only after checkPinPolicy passes.
	 */
	public final void submitPin() {
		
		String pin = this.newPinField.getText().toString();
		getHostThread().getCurrentApplication().setPin(pin);
		resetAndFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_pin);
    	this.getActionBar().hide();

		// Get the policy data passed to this activity
		Bundle extras = getIntent().getExtras();
		// getExtras() must not be null here, because the activity reads all three policy extras
		// from it.
		this.policyXml = extras.getString("policyXML");
		this.minLength = extras.getInt("minLengthPolicy");
		this.maxLength = extras.getInt("maxLengthPolicy");

		// attempt to (re)write or delete the latest policy as appropriate
		PinPolicyFile pinPolicy = new PinPolicyFile(this);
		// Write and delete failures are only logged, and the screen still opens with the limits
		// from the extras.
		if(this.policyXml != null && this.policyXml.length() != 0) {
			if(!pinPolicy.savePolicy(this.policyXml)) {
				Log.e("com.mideria.mcm", "Failed to write new Policy Data XML");
			}
		} else {
			// there should now be no stored policy
			if(!pinPolicy.deletePolicy()) {
				Log.e("com.mideria.mcm", "Failed to remove previous Policy Data XML");
			}
		}

		// Set the header text
		final TextView workflowTitleTextField = (TextView) findViewById(R.id.headerText);
		TranslateHelper.setViewText(workflowTitleTextField,
				getHostThread(), "891324", R.string.new_pin_title);
		
		// Set the policy text (uses min and max lengths)
		this.policyText = (TextView) findViewById(R.id.pinPolicyText);
		// minLength and maxLength must be read before this call, because buildPolicyText
		// substitutes them.
		this.policyText.setText(this.buildPolicyText());

		// Initialise the error text
		this.errorText = (TextView)findViewById(R.id.pinErrorText);
		this.errorText.setText("");

		// Set the enter pin caption field
		TranslateHelper.setViewText((TextView)findViewById(R.id.EnterPINText),
				getHostThread(), "891325", R.string.new_pin_caption);

		// Set the confirm pin caption field
		TranslateHelper.setViewText((TextView)findViewById(R.id.ConfirmPINText),
				getHostThread(), "891022", R.string.confirm_pin_caption);

		// Set the action listener for the confirm pin field
		this.newPinField = (EditText) findViewById(R.id.EnterPIN);
		this.confirmPinField = (EditText) findViewById(R.id.ConfirmPIN);

		// The action id is not inspected, so any editor action triggers the check. Returning true
		// consumes the action even when the PIN is rejected, which keeps the user on the screen
		// with the error shown.
		this.confirmPinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// An editor action happened - check if the entered pin is valid and finish if so
		    	// hide the keyboard as well
		    	InputMethodManager imm = (InputMethodManager)getSystemService(
		    		      Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(confirmPinField.getWindowToken(), 0);
		    	boolean pinValidated = checkPinPolicy();
		    	if(pinValidated) {
		    		submitPin();
		    	}
		    	return true;
		    }
		}); 

		// Hook up the backToMenuBtn listener
		ImageButton btn = (ImageButton) findViewById(R.id.backToMenuBtn);
        btn.setOnClickListener(this);
		
	}

	/**
	 * Replaces the first {0} with minLength and then the first {1} with maxLength. The second
	 * search runs on the already-edited builder, so its index accounts for the length change.
	 * Example: "Use {0} to {1} digits" with 4 and 12 gives "Use 4 to 12 digits".
	 */
	public String buildPolicyText() {

		// Get the policy template text
		String policy = TranslateHelper.translateFromThread(this.getHostThread(),
				"891326");

		// Replace the minimum and maximum policy lengths; a template without one is left as it is
		StringBuilder newPolicy = new StringBuilder(policy);
		int startIndex = newPolicy.indexOf("{0}");
		// endIndex is computed before the -1 check but is used only when a match is found; 3 is
		// the placeholder's length.
		int endIndex = startIndex + 3;
		if (startIndex != -1) {
			newPolicy.replace(startIndex, endIndex, Integer.toString(this.minLength));
		}
		startIndex = newPolicy.indexOf("{1}");
		endIndex = startIndex + 3;
		if (startIndex != -1) {
			newPolicy.replace(startIndex, endIndex, Integer.toString(this.maxLength));
		}

		return newPolicy.toString();
	}

	@Override
    public void onBackPressed() {
        returnToMenu();
    }
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backToMenuBtn) {
			returnToMenu();
		}
	}

}
