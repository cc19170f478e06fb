/*
 * Shows a full-screen message taken from the intent. When the user leaves by the back key or the
 * back-to-menu button, it reports a ChangePinCallback result and returns control to the workflow,
 * with the result chosen only by the boolean extra read in onCreate.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.mcm.R;
import com.mideria.mcm.BaseWorkflowActivity;

public class BasicMessageActivity extends BaseWorkflowActivity
	implements View.OnClickListener
{

	// Local constants
	static final public String EXTRA_MESSAGE_TEXT 	= "com.mideria.dialog.BasicMessageActivity.extra_message_text";
	static final public String EXTRA_IS_SUCCESS 	= "com.mideria.dialog.BasicMessageActivity.extra_is_success";

	// Locals 
	private boolean isSuccess;
	

	@Override
	public void onBackPressed() {
		finishWithResult();
	}
	
	/**
	 * Maps isSuccess true to Success and false to PinLocked; both exit paths share this method, so
	 * the result is always reported the same way.
	 */
	private void finishWithResult() {
		// report the outcome and hand control back to the workflow
		clearPendingCallback(isSuccess ? ChangePinCallback.ChangePinResult.Success : ChangePinCallback.ChangePinResult.PinLocked);
		startWorkflowControl();
	}

	@Override
	public void onClick(View clikee) {
		if( clikee.getId() == R.id.backToMenuBtn ) {
			finishWithResult();
		}
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_basic_message );
		
		final ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.hide();
		}
		
		final ImageButton backButton = (ImageButton) findViewById( R.id.backToMenuBtn );
		backButton.setOnClickListener( this );

		final Intent intent = getIntent();
		final String message = intent.getStringExtra( EXTRA_MESSAGE_TEXT );
		
		// A null message leaves the header text from the layout unchanged.
		if ( message != null ) {
			final TextView textView = (TextView) findViewById( R.id.headerText );
			textView.setText( message );
		}
		
		// A missing extra reads as false, so leaving the screen then reports PinLocked.
		isSuccess = intent.getBooleanExtra( EXTRA_IS_SUCCESS, false);
	}
	
}
