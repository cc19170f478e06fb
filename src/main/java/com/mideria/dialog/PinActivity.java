/*
 * Asks for an existing PIN. It shows a title and prompt from the intent and, after the first
 * attempt, how many attempts remain. The entered PIN goes to the host's current application
 * through pinSubmit, and both back paths hand off to the base class cancel prompts.
 */
package com.mideria.dialog;

import android.content.Context;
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
import com.mideria.util.StringUtils;

public class PinActivity extends BaseWorkflowActivity implements View.OnClickListener {

	private EditText pinField = null;
	
	/**
	 * Replaces the default accessibility text with the header title, then ". ", then the
	 * sub-heading, so a screen reader hears both; returning true marks the event as populated.
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
	 
		TextView activityTitle = (TextView)findViewById(R.id.headerText);
		TextView pinCaption = (TextView)findViewById(R.id.subHeadingText);
		
		String pinText = "";
		
		if(activityTitle != null) {
			pinText = pinText + activityTitle.getText();
		}
		
		if(pinCaption != null ) {
			pinText = pinText + ". " + pinCaption.getText();
		}
		
		event.getText().add(pinText);
		
	    return true;
    }
	
	@Override
    public void onBackPressed() {
        promptCancel("891204", true);
    }
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backToMenuBtn) {
			promptCancelAgain("891204", true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
		this.getActionBar().hide();

		Bundle extras = getIntent().getExtras();
		String title = extras.getString("title");
		final TextView workflowTitleTextField = (TextView) findViewById(R.id.headerText);
		workflowTitleTextField.setText(title);
		
		String prompt = extras.getString("prompt");
		final TextView workflowDescriptionTextField = (TextView) findViewById(R.id.pinPrompt);
		workflowDescriptionTextField.setText(prompt);
		
		// Bundle defaults are 0 and false, so an intent without these extras shows the
		// remaining-attempts line with 0.
		int remainingAttempts = extras.getInt("attempts");
		boolean firstAttempt = extras.getBoolean("isFirstAttempt");
		
		final TextView subHeadingText = (TextView) findViewById(R.id.subHeadingText);

		// First attempt? Hide message area of remaining attempts otherwise show
		if (!firstAttempt) {
			subHeadingText.setVisibility(View.VISIBLE);
			subHeadingText.setText(StringUtils.format(TranslateHelper.translateFromThread(getHostThread(), "2000017"), new Object[]{remainingAttempts}));
		} else {
			// INVISIBLE rather than GONE keeps the line's space, so the layout does not shift
			// between attempts.
			subHeadingText.setVisibility(View.INVISIBLE);
		}
		
		ImageButton btn = (ImageButton) findViewById(R.id.backToMenuBtn);
        btn.setOnClickListener(this);

		pinField = (EditText) findViewById(R.id.cryptoPin);
		pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// hide the keyboard as well
		    	InputMethodManager imm = (InputMethodManager)getSystemService(  Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(pinField.getWindowToken(), 0);
		        // Only IME_ACTION_NEXT submits, and only with a non-empty PIN; NEXT is consumed
		        // even when the field is empty, while other actions return false for default
		        // handling.
		        if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	if(hasPinEntered())
		        		pinSubmit(v);
		            return true;
		        }
		        return false;
		    }
		});
	}
	
	private boolean hasPinEntered() {
		String pin = pinField.getText().toString();
		return !pin.isEmpty();
	}
	
	/**
	 * Looks the field up again instead of relying on onCreate, then stores the PIN on the current
	 * application and closes through resetAndFinish.
	 */
	public final void pinSubmit(View v) {
		pinField = (EditText) findViewById(R.id.cryptoPin);
		String pin = pinField.getText().toString();
		getHostThread().getCurrentApplication().setPin(pin);
		resetAndFinish();
	}

}
