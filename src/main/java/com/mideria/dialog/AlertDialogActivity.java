/*
 * Shows a single-button, non-cancelable alert whose title and message come from the launching
 * intent's extras, read under the keys alertTitleResource and messageResource. Pressing the button
 * closes the activity and then calls unlock() on the host thread's current application. The back
 * key and outside touches do not dismiss the dialog.
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;

public class AlertDialogActivity 
extends BaseWorkflowActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		String dialogYes = TranslateHelper.translateFromThreadWithId( getHostThread(), "891507", R.string.btn_ok ); //$NON-NLS-1$

		final AlertDialog alertDialog = new AlertDialog.Builder(this) 
				.setTitle( getIntent().getExtras().getString( alertTitleResource ) )
				.setCancelable(false)
				.setMessage(
						getIntent().getExtras().getString( messageResource )
				)
				.setPositiveButton(
						dialogYes, 
						new DialogInterface.OnClickListener() {
		
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								AlertDialogActivity.this.finish();
		
								// release the host thread's lock
								getHostThread().getCurrentApplication().unlock();
							}
				
				}) 
				.show();
		centreDialogText(alertDialog);

		// getButton works here because the dialog has already been shown, and its buttons do not
		// exist before show().
		Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setContentDescription("Okay button");
	}
	
}
