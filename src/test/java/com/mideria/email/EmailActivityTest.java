/*
 * Tests how links opened from mail become start requests for the home screen, and what the home
 * screen starts in response. EmailActivity finishes at once and forwards a MainActivity intent.
 * The intent's start_state names the kind of link, and its extras carry the parsed parts. A
 * running MainActivity takes that intent through newIntent and starts the workflow or the OTP
 * prompt. Malformed links produce no forwarded intent.
 */
package com.mideria.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mideria.dialog.ProvisionDeviceOTPActivity;
import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.IntentExtras.ActivityCode;
import com.mideria.mcm.MainActivity;
import com.mideria.mcm.R;
import com.mideria.mcm.WorkflowControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

	private static final String START_STATE = "com.mideria.mcm.start_state";
	private static final String START_MODE = "com.mideria.mcm.WorkflowControlActivity.StartMode";
	/**
	 * The carrier id is passed beside the link and checked in both the forwarded intent and the
	 * workflow intent.
	 */
	private static final String CARRIER_ID = "com.mideria.mcm.EXTRA_CARRIER_ID";

	/** Opens the link as the mail app does; returns the screen EmailActivity starts (null: none). */
	private static Intent open(String link, String carrierId) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(CARRIER_ID, carrierId);
		// Only create is run, because EmailActivity must already be finishing there. The next
		// started activity is null when the link was refused.
		Activity email = Robolectric.buildActivity(EmailActivity.class, view).create().get();
		assertTrue(email.isFinishing());
		return shadowOf(email).getNextStartedActivity();
	}

	/** The running home screen (behind the licence check) gets the forwarded intent. */
	private static ActivityController<MainActivity> home() throws Exception {
		// Any previous host thread is stopped so each call starts a fresh one for the new home
		// screen. Startup launches are then cleared, so the next started activity is the one
		// caused by the forwarded intent.
		BehindLicenceCheck.stop();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		BehindLicenceCheck.start(home.get());
		shadowOf(home.get()).clearNextStartedActivities();
		return home;
	}

	@Test
	public void provisionLinkWithOtpStartsTheProvisionWorkflow() throws Exception {
		Intent main = open("myidmcm://provisiondevice/42/a1b2-c3/otp=9876/https://id.example.test", "carrier-7");

		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(ActivityCode.START_EMAIL_COLLECT_CERT_WITH_OTP.ordinal(), main.getIntExtra(START_STATE, -1));
		assertEquals("provisiondevice", main.getStringExtra("mode"));
		assertEquals("42", main.getStringExtra("job"));
		assertEquals("a1b2-c3", main.getStringExtra("guid"));
		assertEquals("9876", main.getStringExtra("otp"));
		assertEquals("https://id.example.test", main.getStringExtra("url"));
		assertEquals("carrier-7", main.getStringExtra(CARRIER_ID));

		ActivityController<MainActivity> home = home();
		home.newIntent(main);
		Intent workflow = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(WorkflowControlActivity.class.getName(), workflow.getComponent().getClassName());
		// Provisioning runs in start mode 6, and the job and the carrier id are passed on to the
		// workflow.
		assertEquals(6, workflow.getIntExtra(START_MODE, 0));
		assertEquals("42", workflow.getStringExtra("job"));
		assertEquals("carrier-7", workflow.getStringExtra(CARRIER_ID));
	}

	@Test
	public void provisionLinkWithoutOtpAsksForItThenProvisions() throws Exception {
		// Without an otp= segment the URL follows the guid directly, and the otp extra is an empty
		// string rather than missing.
		Intent main = open("myidmcm://provisiondevice/42/a1b2-c3/https://id.example.test", null);
		assertEquals(ActivityCode.START_EMAIL_COLLECT_CERT_NO_OTP.ordinal(), main.getIntExtra(START_STATE, -1));
		assertEquals("", main.getStringExtra("otp"));

		ActivityController<MainActivity> home = home();
		home.newIntent(main);
		Intent otpRequest = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ProvisionDeviceOTPActivity.class.getName(), otpRequest.getComponent().getClassName());

		// The OTP screen is built from the intent the home screen started, so it sees the same
		// extras.
		Activity otpScreen = Robolectric.buildActivity(ProvisionDeviceOTPActivity.class, otpRequest).setup().get();
		EditText otp = (EditText) otpScreen.findViewById(R.id.otpTextField);
		// Spaces inside and around the code are dropped: " 55 66 " becomes 5566. The NEXT editor
		// action submits the code.
		otp.setText(" 55 66 ");
		otp.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(otpScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(otpScreen).getResultCode());

		// The OTP screen's result is handed to the home screen by hand, which then starts
		// provisioning with the job, guid and URL kept from the link.
		shadowOf(home.get()).receiveResult(otpRequest, Activity.RESULT_OK, shadowOf(otpScreen).getResultIntent());
		Intent workflow = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(6, workflow.getIntExtra(START_MODE, 0));
		assertEquals("5566", workflow.getStringExtra("otp"));
		assertEquals("42", workflow.getStringExtra("job"));
		assertEquals("a1b2-c3", workflow.getStringExtra("guid"));
		assertEquals("https://id.example.test", workflow.getStringExtra("url"));
	}

	@Test
	public void collectJobAndQueryLinksCarryWhatEachStartStateNeeds() throws Exception {
		// A collectjob link keeps the trailing slash of its URL and leads to start mode 7.
		Intent collect = open("myidmcm://collectjob/https://id.example.test/", null);
		assertEquals(ActivityCode.START_EMAIL_COLLECT_UPDATES.ordinal(), collect.getIntExtra(START_STATE, -1));
		assertEquals("https://id.example.test/", collect.getStringExtra("url"));
		ActivityController<MainActivity> home = home();
		home.newIntent(collect);
		assertEquals(7, shadowOf(home.get()).getNextStartedActivity().getIntExtra(START_MODE, 0));

		Intent configure = open("myidmcm://configure?serverurl=id.example.test%2fweb%2fapi&language=fr-FR", null);
		assertEquals(ActivityCode.START_EMAIL_CONFIGURATION.ordinal(), configure.getIntExtra(START_STATE, -1));
		assertEquals("http://id.example.test", configure.getStringExtra("url"));
		assertEquals("fr-FR", configure.getStringExtra("lang"));
		assertEquals("en-US", open("myidmcm://configure?serverurl=https://id.example.test", null).getStringExtra("lang"));

		// For a collect link the query values map jobid to job and pfxpwd to the otp extra.
		Intent certificate = open("myidmcm://collect?mode=collectcert&jobid=17&pfxpwd=secret", null);
		assertEquals(ActivityCode.START_EMAIL_COLLECT_CERT.ordinal(), certificate.getIntExtra(START_STATE, -1));
		assertEquals("collectcert", certificate.getStringExtra("mode"));
		assertEquals("17", certificate.getStringExtra("job"));
		assertEquals("secret", certificate.getStringExtra("otp"));
	}

	@Test
	public void badLinksAreRefused() {
		// Refused, in order: an unknown mode, a pin= segment where the otp or URL belongs, a URL
		// with the nourl scheme, and a collectjob URL without a scheme.
		assertNull(open("myidmcm://unknownmode/42/https://id.example.test", null));
		assertNull(open("myidmcm://provisiondevice/42/a1b2-c3/pin=1/https://id.example.test", null));
		assertNull(open("myidmcm://provisiondevice/42/a1b2-c3/otp=1/nourl://id.example.test", null));
		assertNull(open("myidmcm://collectjob/id.example.test", null));
		// no mode: the link has no authority
		assertNull(open("myidmcm:///provisiondevice/42/a1b2-c3/https://id.example.test", null));
	}
}
