/*
 * Screen where the user enters a job id, an OTP and a GUID to provision the device, with labels
 * translated through the host thread by id and falling back to string resources. Pressing Next in
 * the GUID field with all three fields filled returns RESULT_OK with startUpMode
 * "provisionDevice", the three values and the URL passed through from the launch intent. System
 * back finishes without a result. The header button brings MainActivity forward with start state
 * 0.
 */
package com.mideria.mcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;

public class ManualProvisionActivity extends BaseWorkflowActivity implements View.OnClickListener
{
	private EditText jobIdField;
	private EditText pfxPwdField;
	private EditText guidField;


	@Override
	public View onCreateView (View parent, String name, Context context, AttributeSet attrs){		
		return super.onCreateView(parent, name, context, attrs);
	}
	
	public void submitProvisioning() 
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra("startUpMode", "provisionDevice");
		// The password field is sent under the otp key; the URL is copied unchanged from the
		// launch intent and is null if it was absent.
		resultIntent.putExtra(IntentExtras.job, jobIdField.getText().toString());
		resultIntent.putExtra(IntentExtras.guid, guidField.getText().toString());
		resultIntent.putExtra(IntentExtras.otp, pfxPwdField.getText().toString());
		Intent launchIntent = getIntent();
		String url = launchIntent.getStringExtra(IntentExtras.url);
		resultIntent.putExtra(IntentExtras.url, url);		
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override 
	public void onBackPressed() 
	{
		// Finishing without setResult returns RESULT_CANCELED to the caller.
		finish();
	}

	@Override
	public void onClick(View view) 
	{			
		switch (view.getId()) 
		{			
			case R.id.backToMenuBtn: 
				// With CLEAR_TOP and SINGLE_TOP an existing MainActivity is reused, activities
				// above it in the task are finished, and the extra arrives through its new intent.
				Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("com.mideria.mcm.start_state", 0);
				startActivity(intent);
			break;

			default: 
			break;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_mode);

		String generateDeviceCertificateText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891342", R.string.manual_provision_title);

		getActionBar().hide();

		TextView header = (TextView)this.findViewById(R.id.headerText);
		header.setText(generateDeviceCertificateText);
		TextView subheader = (TextView)this.findViewById(R.id.subHeaderText);
		// This layout is shared, so the subheader is blanked here.
		subheader.setText("");
		TextView jobIdText = (TextView)this.findViewById(R.id.JobIdText);
		jobIdText.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "883000", R.string.choose_mode_job_text));
		TextView guidText = (TextView)this.findViewById(R.id.GuidText);
		guidText.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "883002", R.string.choose_mode_guid_text));
		TextView otpText = (TextView)this.findViewById(R.id.OTPText);
		otpText.setText(TranslateHelper.translateFromThreadWithId(getHostThread(), "883001", R.string.choose_mode_pfx_pwd_text));

		ImageButton backToMenu = (ImageButton)findViewById(R.id.backToMenuBtn);
		backToMenu.setOnClickListener(this);

		jobIdField = (EditText) this.findViewById(R.id.editJobId);
		pfxPwdField = (EditText) this.findViewById(R.id.EditPfxPwd);
		guidField = (EditText) this.findViewById(R.id.EditGuid);

		guidField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{      
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				//Hide keyboard
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden for every editor action, including ones that do not
				// submit.
				inputManager.hideSoftInputFromWindow(guidField.getWindowToken(), 0);      	
				
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					// Submits only on Next with all three fields non-empty; any other case returns
					// false so the default handling goes on.
					if ((jobIdField.getText() != null) && (jobIdField.getText().length() > 0) &&
							(pfxPwdField.getText() != null) && (pfxPwdField.getText().length() > 0) &&
							(guidField.getText() != null) && (guidField.getText().length() > 0))
					{	
						submitProvisioning();
						return true;
					}
				}
				return false;
			}        
		});
	}
}
