/*
 * Asks the user whether to collect a ticket job or a certificate renewal announced by intent
 * extras, then hands the work to MainActivity. onCreate reads the extras first and finishes at
 * once unless there is a renewal id, or a positive job together with a non-blank guid. Each button
 * calls one handler. "Yes" calls collectNow, or collectCertRenewal when a renewal id is present,
 * because the later listener replaces the first. "No" calls collectLater. The OTP panel's OK and
 * Cancel buttons call submitOtp and cancelOtp. Every forward path builds a MainActivity intent
 * whose start_state is an ActivityCode ordinal plus the job data, and some paths also clear a
 * stored preference and close this screen.
 */
package com.mideria.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseWorkflowActivity;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.MainActivity;
import com.mideria.mcm.R;
import com.mideria.util.Logger;
import com.mideria.util.PrefsUtils;
import com.mideria.util.StringUtils;
import com.mideria.util.ViewUtils;

public class TicketCollectActivity extends BaseWorkflowActivity {

	private EditText otpInput;
	private TextView messageView;
	private Button collectNowButton;
	private Button collectLaterButton;
	private Button otpOkButton;
	private Button otpCancelButton;
	private String screenTitle;
	/**
	 * Positive means a certificate renewal workflow is pending; 0 means none.
	 */
	private int renewalJobId = 0;
	/**
	 * Ticket job number from the intent; a ticket job counts as valid only when it is positive and
	 * Guid is non-blank.
	 */
	private int Job = 0;
	private String Guid = "";
	private String url = "";

	/**
	 * Must run before any handler, since all of them branch on these fields. Missing extras leave
	 * Job and renewalJobId at 0, and blank guid or url extras leave the "" defaults in place.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		Job = intent.getIntExtra(IntentExtras.job, 0);
		Logger.log("job from prefs or sms", Job);
		String guidTmp = intent.getStringExtra(IntentExtras.guid);
		if (StringUtils.isNotBlank(guidTmp)) {
			Logger.log("guid from sms", guidTmp);
			Guid = guidTmp;
		}
		String urlTmp = intent.getStringExtra(IntentExtras.url);
		if (StringUtils.isNotBlank(urlTmp)) {
			Logger.log("url from sms", urlTmp);
			url = urlTmp;
		}
		renewalJobId = intent.getIntExtra(IntentExtras.workflow, 0);
	}

	/**
	 * Exactly one panel is visible. A value of 0 or less shows the main panel, and 1 or more shows
	 * the OTP panel.
	 */
	private void showOtpPanel(int show) {
		boolean showMain = show <= 0;
		ViewUtils.setVisibility(showMain, findViewById(R.id.linearLayoutMain));
		boolean showOtp = show >= 1;
		ViewUtils.setVisibility(showOtp, findViewById(R.id.linearLayoutOTP));

	}

	/**
	 * Unlike the other forward paths, this one does not finish the activity, so this screen
	 * remains beneath MainActivity.
	 */
	private void collectNow() {

		// start the identity update process
		if (Job > 0 && StringUtils.isNotBlank(Guid)) {

			
			Intent collectIntent = new Intent(this, MainActivity.class);
			collectIntent
					.putExtra("com.mideria.mcm.start_state",
							IntentExtras.ActivityCode.START_EMAIL_COLLECT_CERT
									.ordinal())
					.putExtra("startUpMode", "provisionDevice")
					.putExtra(IntentExtras.job, Integer.toString(Job))
					.putExtra(IntentExtras.guid, Guid)
					.putExtra(IntentExtras.url, url);
			startActivity(collectIntent);

		} else {
			Logger.log("CollectNow, Could not locate a valid ticket job");
			Logger.showShortToast(
					this,
					getResources().getString(
							R.string.ticket_collect_not_found));
		}
	}

	/**
	 * Closes the screen when either kind of job is pending. With neither, it only logs and the
	 * screen stays open.
	 */
	private void collectLater() {
		if (Job > 0 || renewalJobId > 0) {
			if (Job <= 0) {
				Logger.log("Update identity collecting later, store in prefs",
						renewalJobId);
			}
		} else {
			// Cannot find a valid job value
			Logger.log("CollectLater, Could not locate a valid ticket job");
			return;
		}

		this.finish();
	}

	private void submitOtp() {
		Logger.log("collectOk");
		String otp = otpInput.getText().toString();
		boolean otpEmpty = StringUtils.isBlank(otp);
		// The blank check runs on the raw text, before spaces are removed.
		if (otpEmpty) {
			Logger.log("OTP is empty");
			Logger.showShortToast(this,
					getResources().getString(R.string.ticket_collect_otp_invalid));
			return;
		}

		if (!(Job > 0 && StringUtils.isNotBlank(Guid))) {
			Logger.log("CollectNow, Could not locate a valid ticket job");
			Logger.showShortToast(
					this,
					getResources().getString(
							R.string.ticket_collect_not_found));
			return;
		}

		// Internal spaces are dropped, so "12 34" is sent as "1234".
		otp = StringUtils.removeSpaces(otp);
		Logger.log("Collecting now", Job);

		Intent collectIntent = new Intent(this, MainActivity.class);
		collectIntent
				.putExtra("com.mideria.mcm.start_state",
						IntentExtras.ActivityCode.START_SMS_DEVICE_PROVISION
								.ordinal())
				.putExtra("startUpMode", "provisionDevice")
				.putExtra(IntentExtras.job, Integer.toString(Job))
				.putExtra(IntentExtras.guid, Guid)
				.putExtra(IntentExtras.url, url)
				.putExtra(IntentExtras.otp, otp);

		Logger.log("start act main from collect");
		startActivity(collectIntent);
		// The stored "job" preference is reset to 0 after MainActivity is started.
		PrefsUtils.putInt(getApplicationContext(), "job",
				0);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard opened for the OTP field before this activity finishes.
		imm.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);

		this.finish();
	}

	private void cancelOtp() {
		showOtpPanel(0);
	}

	private void collectCertRenewal() {
		// start the certificate renewal process
		Logger.log("collectCertNow", renewalJobId);

		if (renewalJobId > 0) {

			Intent collectIntent = new Intent(this, MainActivity.class);
			collectIntent
					.putExtra("com.mideria.mcm.start_state",
							IntentExtras.ActivityCode.START_SMS_CERT_RENEWAL
									.ordinal()).putExtra(IntentExtras.workflow,
							renewalJobId);
			// url is only added when one arrived in the intent; otherwise MainActivity gets no url
			// extra.
			if (StringUtils.isNotBlank(url)) {
				collectIntent.putExtra(IntentExtras.url, url);
			}

			startActivity(collectIntent);

			// Clears the stored "workflow" preference once the renewal has been handed off.
			PrefsUtils.putInt(getApplicationContext(),
					"workflow", 0);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);
			this.finish();
		} else {
			Logger.log("CollectNow, Could not locate a valid cert renewal workflow");
			Logger.showShortToast(
					this,
					getResources().getString(
							R.string.ticket_collect_not_found));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is why this comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		readIntentExtras();
		// Same validity test used by collectNow and submitOtp for ticket jobs, combined with the
		// renewal check.
		if (renewalJobId <= 0 && !(Job > 0 && StringUtils.isNotBlank(Guid))) {
			// no explicit action
			this.finish();
		} else {
			setContentView(R.layout.activity_ticket_collect);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.myid);
			screenTitle = TranslateHelper
					.translateFromThreadWithId(getHostThread(), "891200",
							R.string.title_activity_ticket_collect);

			setTitle(screenTitle);
			// When both a job and a renewal id are present, the ticket text is shown here, yet the
			// yes button below still runs the renewal.
			if (Job > 0) {
				messageView = (TextView) findViewById(R.id.textView1);
				TranslateHelper.setViewText(messageView, getHostThread(),
						"891201", R.string.ticket_collect_text);
			} else if (renewalJobId > 0) {
				messageView = (TextView) findViewById(R.id.textView1);
				TranslateHelper.setViewText(messageView, getHostThread(),
						"891202", R.string.ticket_collect_update_text);
			}

			otpInput = (EditText) findViewById(R.id.txtOTP);

			collectNowButton = (Button) findViewById(R.id.btnCollectNow);
			TranslateHelper.setViewText(collectNowButton, getHostThread(),
					"891508", R.string.btn_yes);
			collectNowButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TicketCollectActivity.this.collectNow();
				}
			});

			collectLaterButton = (Button) findViewById(R.id.btnCollectLater);
			TranslateHelper.setViewText(collectLaterButton, getHostThread(),
					"891509", R.string.btn_no);
			collectLaterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TicketCollectActivity.this.collectLater();
				}
			});

			otpOkButton = (Button) findViewById(R.id.btnOTPOk);
			TranslateHelper.setViewText(otpOkButton, getHostThread(), "891507",
					R.string.btn_ok);
			otpOkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TicketCollectActivity.this.submitOtp();
				}
			});

			otpCancelButton = (Button) findViewById(R.id.btnOTPCancel);
			TranslateHelper.setViewText(otpCancelButton, getHostThread(),
					"891505", R.string.btn_cancel);
			otpCancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TicketCollectActivity.this.cancelOtp();
				}
			});

			if (renewalJobId > 0) {
				Logger.log("processing workflow", renewalJobId);
				// Replaces the collectNow listener set earlier, so for renewals the yes button
				// starts certificate renewal instead.
				collectNowButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						TicketCollectActivity.this.collectCertRenewal();
					}
				});
			} else {
				Logger.log("processing job", Job);
			}
		}

	}
}
