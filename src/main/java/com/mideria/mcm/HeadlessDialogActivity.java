package com.mideria.mcm;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;


public class HeadlessDialogActivity extends Activity {
	private static boolean installInProgress = false;
	
	/**
     * Called when the activity returns a result (in our case the KeyChain install conformation activity via the intent)
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		installInProgress = false;
        HostActivityListener activityListener = HostThreadWrapper.getInstance().getHostActivityListener();
        if (activityListener != null) {
        	activityListener.installationActivityFinished(resultCode);	
        }
		super.onActivityResult(requestCode, resultCode, data);
        finish();
	}
	
	
     /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up - create data structures, inflate UI. This method will also be passed a Bundle object that
     * contains the activity's previous state or null if no state is available.
     * This activity is used to displaying a pop up so we just setup a very basic layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headless_dialog);
        
        // Can not recreate during lifetime
        if(installInProgress) {
        	return;
        }
        
        // Read the credential details from the launching intent
        Intent data = getIntent();
        String name 				= data.getStringExtra("name");
        byte[] bPKCS 				= data.getByteArrayExtra("PKCS12");
        String pkcs12Password		= data.getStringExtra("PKCS12_PASSWORD");
        
        if(name != null && bPKCS != null) {
        	// create a KeyChain install intent
			Intent installIntent = KeyChain.createInstallIntent();
			// add the particulars (name and pkcs12 credential)
			installIntent.putExtra(KeyChain.EXTRA_PKCS12,	bPKCS);
			installIntent.putExtra(KeyChain.EXTRA_NAME, 	name);
			
			// Put the password in the clipboard so the user can paste it
			// into the KeyChain install dialog to unlock the pkcs12.
			if (pkcs12Password != null && pkcs12Password.length() != 0)
			{
				ClipboardManager manager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData pwdClip = ClipData.newPlainText("Password", pkcs12Password);
				manager.setPrimaryClip(pwdClip);
			}
							
			// Started for result so that onActivityResult reports the outcome.
			startActivityForResult(installIntent, 0);
						
			installInProgress = true;
        }
    }
}
