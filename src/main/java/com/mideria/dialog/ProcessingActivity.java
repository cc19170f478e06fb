/*
 * Shows a rotating wait screen while a workflow runs, and also drives the installation of a
 * PKCS#12 identity into the system KeyChain. It closes itself when a local broadcast with the
 * action com.mideria.dialog.ProcessingActivity.finish arrives; the receiver is registered in
 * onCreate and removed in onDestroy. When a new intent carries a certificate name and PKCS#12
 * bytes, onNewIntent copies any password to the clipboard. It then explains this once and launches
 * the install screen, whose result is passed on to the host activity listener.
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.security.KeyChain;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostActivityListener;
import com.mideria.mcm.HostThreadWrapper;

public class ProcessingActivity extends SpinnerAnimationActivity implements View.OnClickListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private BroadcastReceiver finishReceiver;
    
	// whether the user has already been told about the copied password
	private boolean passwordShown = false;
	
	/**
	 * Cancelling cancels the host's current application instead of finishing this activity
	 * directly.
	 */
	@Override
	public void finishWithCancel() {
		getHostThread().getCurrentApplication().cancel();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result code, whatever the request code, to the host listener when one is
		// set; in this class the only activity started for a result is the KeyChain installer.
		HostActivityListener listener = HostThreadWrapper.getInstance()
				.getHostActivityListener();
		if(null != listener) {
			listener.installationActivityFinished(resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onBackPressed() {
		promptCancel("891204", false);
    }
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backToMenuBtn) {
			promptCancelAgain("891204", false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing);
        setImageToRotate((ImageView) findViewById(R.id.imageToRotate));
		finishReceiver = new FinishReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
				new IntentFilter("com.mideria.dialog.ProcessingActivity.finish"));
		this.getActionBar().hide();

		ImageButton btn = (ImageButton) findViewById(R.id.backToMenuBtn);
        btn.setOnClickListener(this);
		
		TextView headerTextTextField = (TextView) findViewById(R.id.headerText);
		headerTextTextField.setText(TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891321", R.string.text_please_wait));
		
		TextView subHeaderTextTextField = (TextView) findViewById(R.id.subHeaderText);
		subHeaderTextTextField.setText(getIntent().getStringExtra("workflow_title"));
		
		// Reset so that the password explanation appears once for each new instance; later install
		// intents to the same instance skip the dialog.
		passwordShown = false;
		
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// the alias to give the certificate in the device certificate store
		final String name = intent.getStringExtra("name");
		final byte[] pkcs12 = intent.getByteArrayExtra("PKCS12");
		// the certificate password for the PKCS#12
		final String pkcs12Password = intent.getStringExtra("PKCS12_PASSWORD");
		// Both the name and the PKCS12 bytes are needed; an intent lacking either does nothing
		// beyond the superclass call. The password is optional.
		if(name != null && pkcs12 != null) {
			// move over to the Installation Intent
			final Intent installIntent = KeyChain.createInstallIntent();
			installIntent.putExtra("PKCS12", pkcs12);
			installIntent.putExtra("name", name);
			// The install intent can't carry the password, so offer it via the clipboard
			if(pkcs12Password != null && pkcs12Password.length() != 0) {
				// write the password to the clipboard
				ClipboardManager cbm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				// Written for every such intent with a non-empty password, not only the first one.
				ClipData cd = ClipData.newPlainText("Password", pkcs12Password);
				cbm.setPrimaryClip(cd);
			}
			// have we given the password info to the user?
			if(!passwordShown) {
				passwordShown = true;
				// The dialog is not cancelable, so the installer starts only after the user
				// presses its single button.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String passwordMessageText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891454", R.string.help_paste_password);
				String titleText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891455", R.string.installing_identity);
				String okText = TranslateHelper.translateFromThreadWithId(getHostThread(), "891507", R.string.btn_ok);
				builder.setTitle(titleText);			
				builder.setMessage(passwordMessageText).setCancelable(false).setNegativeButton(okText, new DialogInterface.OnClickListener() {
					@Override
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   // the user has acknowledged the password message
		                dialog.cancel();
		        		// so we can start the KeyChain activity
		        		startActivityForResult(installIntent, 0);
		           }
		       	});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				// Second or subsequent attempts; start the installation again
				startActivityForResult(installIntent, 0);
			}
		}
	}
		
	/**
	 * Finishes the activity on any broadcast it receives; it is registered only for the finish
	 * action.
	 */
	private class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			finish();
		}
	}
}
