/*
 * Lets the user change a PIN by entering the existing PIN, a new PIN and a confirmation. onCreate
 * loads the PIN policy and wires the confirm field's next action. That action runs validateNewPin,
 * which checks the inputs against the policy and writes any error into mSubheaderText. Only when
 * validation passes does handlePinChangeResult ask HostJavaSecureKeystore to make the change. That
 * call either shows the remaining attempts in place or hands off to CompleteActivity with a
 * caption and a success flag, and error text is also announced to accessibility services.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.R;

public class ChangePinActivity extends BaseWorkflowActivity implements View.OnClickListener {

    /**
     * Loaded in onCreate and read by buildRetryMessage and validateNewPin, so it must be set
     * before either one runs.
     */
    private PinPolicyFile.PolicyData mPinPolicy;

    private TextView mHeaderText2;
    private TextView mSubheaderText;
    private EditText mExistingPINEdit;
    private EditText mNewPINEdit;
    private EditText mConfirmNewPINEdit;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // process pin change request
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private StringBuilder formatMessage(String primaryResId, int alternateResId, String value) {

        // Replaces only the first "{0}"; for example, "{0} tries left" with "2" gives "2 tries
        // left", and a template without the marker is returned unchanged.
        StringBuilder template = new StringBuilder(TranslateHelper.translateFromThreadWithId(getHostThread(), primaryResId, alternateResId));

        int ix = template.indexOf("{0}");
        if (ix != -1) {
            template.replace(ix, ix + 3, value);
        }

        return (template);
    }

    private String buildRetryMessage() {

        // {0} is filled with the policy's minimum length and {1} with its maximum; with 4 and 8
        // the markers become "4" and "8".
        StringBuilder retryCountTemplate = formatMessage("891326", R.string.pin_retry_number, String.valueOf(mPinPolicy.minLength));

        int ix = retryCountTemplate.indexOf("{1}");
        if (ix != -1) {
            retryCountTemplate.replace(ix, ix + 3, String.valueOf(mPinPolicy.maxLength));
        }

        return (retryCountTemplate.toString());
    }

    private boolean validateNewPin() {

        // Refreshes the second header line on every attempt, before any check can return early.
        mHeaderText2.setText(buildRetryMessage());

        // Compared as plain strings; a match stops validation before the policy call.
        if (mExistingPINEdit.getText().toString().equals(mNewPINEdit.getText().toString())) {
            TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "2000016", R.string.new_pin_same_as_old);

            return (false);
        }

        // Returns false without setting any message.
        if (this.getHostThread() == null) {
            return (false);
        }
        
        // One-element arrays act as output parameters: the policy call writes each flag into index
        // 0.
        boolean[] pass = new boolean[1], sameAsPrev = new boolean[1], tooShort = new boolean[1], tooLong = new boolean[1],
            containsUserUID = new boolean[1], containsUserName = new boolean[1], containsTooManySeqNum = new boolean[1], containsTooManySameNum = new boolean[1]; 

        // Takes both the new PIN and its confirmation, so the match check and the policy check
        // happen in one call.
        final boolean passesPolicy = HostThread.doesPINMeetPolicy(mPinPolicy.xml, mNewPINEdit.getText().toString(), mConfirmNewPINEdit.getText().toString(), pass, sameAsPrev, tooShort, tooLong, containsUserUID, containsUserName, containsTooManySeqNum, containsTooManySameNum);

        // When pass[0] is false, the mismatch message is shown. Every path except the passesPolicy
        // branch sets mSubheaderText and ends in return false.
        if (pass[0]) {

            if (containsUserName[0]) {
                
                if (!containsTooManySeqNum[0]) {
                    TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "891444", R.string.pin_contains_too_many_sequential_numbers);
                
                } else if (!containsTooManySameNum[0]) {
                    TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "891445", R.string.pin_contains_too_many_repeated_numbers);

                } else if (passesPolicy) {
                    return(true);
                
                } else {
                    TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "883007", R.string.pin_policy_not_met);
                }
                
            } else if (this.mNewPINEdit.getText().toString().length() < mPinPolicy.minLength) {
                // Length is compared with the policy minimum loaded in onCreate; otherwise the
                // too-long message is shown.
                TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "2000014", R.string.new_pin_too_short);

            } else {
                TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "2000015", R.string.new_pin_too_long);
            }

        } else {
            TranslateHelper.setViewText(mSubheaderText, this.getHostThread(), "2000013", R.string.new_and_confirm_pins_dont_match);
        }

        return (false);
    }

    private void announceToAccessibility()
    {
        AccessibilityManager accessibilityMgr = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Nothing is sent when accessibility is off, so the error is then only visible on screen.
        if (accessibilityMgr.isEnabled())
        {
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();

            accessibilityEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            // Reads whatever text the subheader currently holds, so callers must set the message
            // first.
            accessibilityEvent.getText().add(mSubheaderText.getText());
            accessibilityMgr.sendAccessibilityEvent(accessibilityEvent);
        }
    }

    private void startCompleteActivity(String caption, boolean bPinChanged) {

        Intent intent = new Intent(this, CompleteActivity.class);

        intent.putExtra("CaptionText", caption);
        intent.putExtra("IsSuccess", bPinChanged);
        // CompleteActivity uses this string to choose the ChangePin result it reports.
        intent.putExtra("WorkflowType", "WorkflowTypeChangePin");
        startActivity(intent);
    }

    private void handlePinChangeResult()
    {
        String caption = null;
        boolean bPinChanged = false;
        // Makes the change and reports success in one call; a false return covers a wrong existing
        // PIN.
        if (!HostJavaSecureKeystore.forUserChangePIN(mExistingPINEdit.getText().toString(), mNewPINEdit.getText().toString()))
        {
            Log.w("ChangePinActivity", "Failed to unlock key chain with supplied user PIN");

            // Checked only after a failed attempt, to tell a locked PIN from a plain wrong entry.
            if (HostJavaSecureKeystore.noAttemptsRemaining()) {
                // no attempts left, the PIN is locked
                if (HostThreadWrapper.getInstance().isStarted()) {
                    // The caption depends on whether the host thread has started, which matches
                    // how CompleteActivity later decides between a back button and an automatic
                    // return.
                    caption = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000018", R.string.pin_locked_return_main_screen);
                } else {
                    caption = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000028", R.string.pin_locked_please_wait);
                }

                // bPinChanged is still false, so CompleteActivity reports the locked result.
                startCompleteActivity(caption, bPinChanged);
                return;
            }

            // Returned as a string and inserted into the "{0}" marker of the template.
            String triesRemaining = HostJavaSecureKeystore.remainingAttempts();

            StringBuilder subHeaderTemplate = formatMessage("2000017", R.string.incorrect_pin_attempts_remaining, triesRemaining);

            // in landscape the message is shown on a single line
            int configuration = getResources().getConfiguration().orientation;
            // Only the first newline is replaced; for example, "Incorrect PIN\n2 tries left"
            // becomes "Incorrect PIN 2 tries left".
            if (configuration == Configuration.ORIENTATION_LANDSCAPE)
            {
                int ix = subHeaderTemplate.indexOf("\n");

                if (ix != -1)
                    subHeaderTemplate.replace(ix, ix+1, " ");
            }

            mSubheaderText.setText(subHeaderTemplate.toString());
            announceToAccessibility();
            // The activity stays open so the user can retry.
            return;
        }
        else
        {
            Log.i("ChangePinActivity", "User Pin successfully changed");

            bPinChanged = true;

            if (HostThreadWrapper.getInstance().isStarted()) {
                caption = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000019", R.string.pin_changed_return_main_screen);
            } else {
                caption = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000029", R.string.pin_changed_please_wait);
            }

            // The PIN has already changed at this point; CompleteActivity reports Success because
            // IsSuccess is true.
            startCompleteActivity(caption, bPinChanged);
        }
    }

    @Override
    public void finishWithCancel() {

        setResult(RESULT_CANCELED);

        // Completes the pending change-PIN request as UserAborted before control returns to the
        // workflow screen.
        this.clearPendingCallback(ChangePinCallback.ChangePinResult.UserAborted);
        startWorkflowControl();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Activity Overrides
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // The back key uses promptCancel, while the on-screen back button uses promptCancelAgain.
        promptCancel("891204", false);
    }


    // onClick implementation method 
    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.backToMenuBtn) {

            promptCancelAgain("891204", false);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pin);

		ActionBar actionBar = getActionBar();
		// Guarded because getActionBar() can return null when the theme has no action bar.
		if (actionBar != null) {
		    actionBar.hide();
		}

		PinPolicyFile policyFile = new PinPolicyFile(this);
        // Loaded before buildRetryMessage runs a few lines below, because that method reads the
        // policy fields.
        mPinPolicy = policyFile.loadPolicy();
		
		// setup back button which offers to cancel the PIN change
		((ImageButton)findViewById(R.id.backToMenuBtn)).setOnClickListener(this);

		// get the caption from the resources and put in the header text
		TextView text;

		text = (TextView)findViewById(R.id.headerText);
        TranslateHelper.setViewText(text, this.getHostThread(), "2000009", R.string.new_pin_title);

        mHeaderText2 = (TextView)findViewById(R.id.headerText2);
        // Left empty until the first validation attempt fills it.
        mHeaderText2.setText("");

        mSubheaderText = (TextView)findViewById(R.id.subHeaderText);
        // Starts with the same min/max text that validateNewPin later puts in mHeaderText2.
        mSubheaderText.setText(buildRetryMessage());

        TextView existingPINText = (TextView) findViewById(R.id.enterExistingPINText);
        TranslateHelper.setViewText(existingPINText, this.getHostThread(), "2000010", R.string.enter_existing_pin);

        TextView newPINText = (TextView) findViewById(R.id.enterNewPINText);
        TranslateHelper.setViewText(newPINText, this.getHostThread(), "2000011", R.string.enter_new_pin);

        TextView confirmNewPINText = (TextView) findViewById(R.id.confirmNewPINText);
        TranslateHelper.setViewText(confirmNewPINText, this.getHostThread(), "2000012", R.string.confirm_new_pin);

        mExistingPINEdit = (EditText) findViewById(R.id.enterExistingPIN);
        mNewPINEdit = (EditText) findViewById(R.id.enterNewPIN);
        mConfirmNewPINEdit = (EditText) findViewById(R.id.confirmNewPIN);
        
        // Submission happens only through the confirm field's keyboard action; nothing else in
        // this screen starts validation.
        mConfirmNewPINEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
            
                // Only the next action is handled; other actions return false so the system's
                // default handling applies.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    
                    // ensure that the soft-keyboard is hidden when the action button is pressed
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mConfirmNewPINEdit.getWindowToken(), 0);
                    
                    // On failure, validateNewPin has already set the message, and announcing it
                    // makes screen-reader users hear it.
                    if (validateNewPin()) {                    
                        handlePinChangeResult();
                    } else {
                        announceToAccessibility();
                    }
                    
                    // Consuming the action stops focus from moving on after validation.
                    handled = true;
                }
            
                return (handled);
            }
        });
	}
}
