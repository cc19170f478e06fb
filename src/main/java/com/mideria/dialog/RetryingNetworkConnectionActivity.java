/*
 * Shows a spinning image while network retries run and updates an attempt label from local
 * broadcasts that carry the retry count and limit. The receiver is registered in onStart and
 * removed in onStop, so updates reach the screen only while the activity is started, and each
 * onResume broadcasts that the screen is visible. The cancel button opens a yes/no dialog, and
 * only Yes asks the host thread wrapper to abort the network retry.
 */
package com.mideria.dialog;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.HostThreadWrapper;

public class RetryingNetworkConnectionActivity extends SpinnerAnimationActivity implements View.OnClickListener {

	/**
	 * Reads "RetryCount" and "RetryLimit" from each update, using 0 for a missing extra, and
	 * rewrites the attempt label.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("RetryingNetworkConnectionUpdateNotification")) {
				TextView statusLabel = (TextView)findViewById(R.id.reconnectionAttemptLabel);
				int currentRetryCount = intent.getIntExtra("RetryCount", 0);
				int retryLimit = intent.getIntExtra("RetryLimit", 0);
				statusLabel.setText(buildAttemptMessage(currentRetryCount, retryLimit));
			}
		}
	};

	/**
	 * Fills the translated format with the two numbers; for example "Attempt {0} of {1}" with
	 * count 2 and limit 5 becomes "Attempt 2 of 5".
	 */
	private String buildAttemptMessage(int retryCount, int retryLimit) {
		// Translated format (id = "2000027") with {0} and {1} placeholders
		String attemptFormat = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000027", R.string.retry_attempt);
		StringBuilder stringBuilder = new StringBuilder(attemptFormat);
		// The format must contain both "{0}" and "{1}"; only the first occurrence of each is
		// replaced.
		int start = stringBuilder.indexOf("{0}");
		stringBuilder.replace(start, start + "{0}".length(), Integer.toString(retryCount));
		start = stringBuilder.indexOf("{1}");
		stringBuilder.replace(start, start + "{1}".length(), Integer.toString(retryLimit));

		return stringBuilder.toString();
	}

	private void showCancelConfirmation() {
		String cancelTitle = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891505", R.string.btn_cancel);
		String cancelWarning = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891204", R.string.default_cancel_prompt);
		String yesButton = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891508", R.string.btn_yes);
		String noButton = TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891509", R.string.btn_no);

		final AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(this);
		cancelBuilder.setTitle(cancelTitle);
		// One listener serves both buttons: Yes aborts the network retry and then closes the
		// dialog, while No only closes it.
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int clickedButtonId) {
				if(clickedButtonId == DialogInterface.BUTTON_POSITIVE) {
					HostThreadWrapper.getInstance().abortNetworkRetry();
				}
				dialogInterface.cancel();
			}
		};
		AlertDialog alert = cancelBuilder.setMessage(cancelWarning)
				.setPositiveButton(yesButton, dialogListener)
				.setNegativeButton(noButton, dialogListener)
				.show();

		centreDialogText(alert);
	}

	@Override
	public void onClick(View view) {
		showCancelConfirmation();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrying_network_connection);
		this.getActionBar().hide();
		// Passes the image view to SpinnerAnimationActivity as the image to rotate.
		setImageToRotate((ImageView) findViewById(R.id.imageToRotate));
		TextView header = (TextView)findViewById(R.id.headerText);
		header.setText(TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000025", R.string.network_connection_issues));
		TextView body = (TextView)findViewById(R.id.subHeaderText);
		body.setText(TranslateHelper.translateFromThreadWithId(this.getHostThread(), "2000026", R.string.attempting_to_retry));
		Button cancel = (Button)findViewById(R.id.cancelBtn);
		cancel.setText(TranslateHelper.translateFromThreadWithId(this.getHostThread(), "891505", R.string.btn_cancel));
		cancel.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Let listeners know this activity is now visible.
		Intent intent = new Intent("RetryingNetworkConnectionBecameVisibleNotification");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop so each registration is paired with one
		// removal and no update reaches a stopped activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("RetryingNetworkConnectionUpdateNotification"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
	}
}
