/*
 * Activity that signs data for a launching app. onCreate builds a SigningSession with this
 * activity as its callback and permission handler, onStart starts it and processes the launch
 * intent, and onStop stops it. Every permission request is granted with biometric authentication
 * and PIN fallback, and this activity is set as the PIN provider. PINs are collected in a dialog,
 * and the signing result goes back to the caller through setResult before the activity finishes.
 */
package com.mideria.mcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.myIDSecurityLibrary.IPinCallback;
import com.mideria.myIDSecurityLibrary.IReturnUserPin;
import com.mideria.myIDSecurityLibrary.MyIdAuthenticationMechanisms;
import com.mideria.signing.SigningCallback;
import com.mideria.signing.SigningPermission;
import com.mideria.signing.SigningRequest;
import com.mideria.signing.SigningSession;

public class IdentityAgentExtensionActivity extends Activity implements SigningCallback, SigningPermission, IPinCallback {
	private SigningSession extensionController;
	private Intent launchIntent;
	/**
	 * Kept so onStop can dismiss an open PIN dialog and answer the pending request.
	 */
	private Dialog pinDialog;
	private IReturnUserPin userPinReturn;
	private SigningRequest authRequest;
	
	//Hide keyboard after pin entry
	private void hideKeyboard(EditText pinEntryField) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(pinEntryField.getWindowToken(), 0);
	}
	
	@Override
	public void onSigningComplete(byte[] signedData, byte[] certificateData,
			String containerName, Exception e) {
		Intent result = new Intent();
		result.putExtra("signedData", signedData);
		result.putExtra("certificateData", certificateData);
		result.putExtra("containerName", containerName);
		// signedData must be non-null. The exception is attached only when no data was signed,
		// and only signed data is reported as RESULT_OK.
		if (signedData.length == 0)
		{
			result.putExtra("signedDataException", e);
		}
		
		setResult(signedData.length == 0 ? RESULT_CANCELED : RESULT_OK, result);
		// Finishing leads to onStop, which stops the signing session.
		finish();
		
	}

	@Override
	public boolean permit(SigningRequest requestDetails) {
		// Stored so provideUserPin can read the prompt and auth data; provideUserPin relies on
		// this having run first. The return value is always true, so every request is allowed.
		authRequest = requestDetails;
    	authRequest.permittedAuthentication = MyIdAuthenticationMechanisms.BIO_WITH_PIN_FALLBACK;
    	authRequest.pinCallback = this;
    	return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identity_agent_extension);
		launchIntent = getIntent();
		extensionController = new SigningSession(IdentityAgentExtensionActivity.this, IdentityAgentExtensionActivity.this, launchIntent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The session is started before the intent is handed to it.
		extensionController.start();
		extensionController.processIntent(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// An open dialog is answered with an empty PIN, the same answer as Cancel, so the waiting
		// request does not hang. The session is stopped only after that.
		if (pinDialog != null && pinDialog.isShowing())
		{
			pinDialog.dismiss();
			userPinReturn.setResult("");
		}
		
		extensionController.stop();
	}

	@Override
	public void provideUserPin(final IReturnUserPin pinReturn) {
		userPinReturn = pinReturn;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				IdentityAgentExtensionActivity.this);

		alertDialogBuilder.setTitle(authRequest.prompt);
		LayoutInflater inflater = getLayoutInflater();
		View pinLayout = inflater.inflate(R.layout.aef_pin_entry_dialog, null);
		final EditText pinEntry = (EditText) pinLayout.findViewById(R.id.editTextAefPinEntry);
		TextView displayData = (TextView)pinLayout.findViewById(R.id.textViewAuthData);
		// The auth data bytes are decoded with the platform's default charset.
		String diplayText = new String(authRequest.authData);
		displayData.setText(diplayText);
		
		TextView errorMessage = (TextView)pinLayout.findViewById(R.id.textViewErrorMessage);
		
		// Remaining attempts appear only after a failed try, for example "(2 Attempts Remaining)".
		if (!pinReturn.isFirstAttempt())
		{
			errorMessage.setText("(" + pinReturn.attemptsRemaining().toString() + " Attempts Remaining)");
		}
		
		alertDialogBuilder.setView(pinLayout);
		// Not cancelable, so only Submit or Cancel answer the request. An empty Submit sends the
		// same empty string as Cancel.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNeutralButton("Submit",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pinReturn.setResult(pinEntry.getText().toString());
						hideKeyboard(pinEntry);
					}
				});
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						pinReturn.setResult("");
						hideKeyboard(pinEntry);
					}
				});

		 pinDialog = alertDialogBuilder.create();
		pinDialog.show();
	}
}
