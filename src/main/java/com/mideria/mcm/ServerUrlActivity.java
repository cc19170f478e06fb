/*
 * Screen for entering the server URL. A non-blank URL extra in the launch intent fills the field
 * at once. Otherwise a local "CommandThreadInitialisationReadURL" broadcast fills it from the
 * shared workflow properties. Pressing Next with text returns it under the url extra as RESULT_OK.
 * System back and the header button both prompt to cancel with message id "891204".
 */
package com.mideria.mcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.util.StringUtils;

public class ServerUrlActivity extends BaseWorkflowActivity implements View.OnClickListener
{

	private EditText urlField;

	private BroadcastReceiver urlReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
    		// Reads the URL from the shared workflow properties, not from the broadcast intent,
    		// and leaves the field unchanged when that URL is empty.
    		final String input = HostThreadWrapper.getInstance().getWorkflowProperties().getUrl();
    		if (!input.isEmpty())
    		{
				urlField.setText(input);
    		}
 		}
	};

	@Override 
	public void onBackPressed() 
	{
		promptCancel("891204", false);
	}

	@Override
	public void onClick(View view) 
	{			
		switch (view.getId()) 
		{			
			case R.id.backToMenuBtn: 
				promptCancelAgain("891204", false);
			break;
			
			default: 
			break;
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_url);
		getActionBar().hide();
		String serverUrlText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891077", R.string.server_url_text);
		
		TextView header = (TextView)this.findViewById(R.id.headerText);
		header.setText(serverUrlText);
		
		ImageButton backToMenu = (ImageButton)findViewById(R.id.backToMenuBtn);
		backToMenu.setOnClickListener(this);

		IntentFilter filter = new IntentFilter("CommandThreadInitialisationReadURL");
		LocalBroadcastManager.getInstance(this).registerReceiver(urlReceiver, filter);
		urlField = (EditText)this.findViewById(R.id.editServerUrlText);
		final Intent launchIntent = getIntent();
		final String url = launchIntent.getStringExtra(IntentExtras.url);
		if (StringUtils.isNotBlank(url))
		{
			// A URL from the launch intent wins; the receiver is removed at once so a later
			// broadcast cannot overwrite it.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(urlReceiver);
			urlField.setText(url);
		}
		urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{      
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				//Hide keyboard
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
				
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					// An empty field does not finish, but Next is still consumed by returning
					// true.
					if ((urlField.getText().length() > 0))
					{	
						final Intent resultIntent = new Intent();
						String resultText = urlField.getText().toString();
						resultIntent.putExtra(IntentExtras.url, resultText);
						setResult(RESULT_OK, resultIntent);
						finish();
					}
					return true;
				}
				return false;
			}        
		});
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The receiver is unregistered here too, covering the case where no launch URL removed it
		// earlier.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(urlReceiver);
	}
}
