/*
 * Checks TicketCollectActivity as launched from outside with a job or workflow number, a guid and
 * a url. The screen offers three choices. Collect now starts MainActivity with a start state taken
 * from ActivityCode. Collect later just finishes. The one-time password path forwards the entered
 * code. For both the job path and the renewal path, the test checks the forwarded extras, the
 * stored preference reset to zero and that the activity finishes after the launch.
 */
package com.mideria.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.IntentExtras.ActivityCode;
import com.mideria.mcm.MainActivity;
import com.mideria.mcm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TicketCollectActivityTest {

	/**
	 * Extra key under which MainActivity receives the ordinal of the ActivityCode that names the
	 * flow to start.
	 */
	private static final String START_STATE = "com.mideria.mcm.start_state";

	/** Started from outside, as an SMS handler or another app sends it. */
	private static Activity collect(Intent extras) throws Exception {
		BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		return Robolectric.buildActivity(TicketCollectActivity.class, extras).setup().get();
	}

	private static Intent ticketJob() {
		// The job is put as an int, yet the forwarded intents carry it as the string "42".
		return new Intent().putExtra("job", 42).putExtra("guid", "a1b2-c3").putExtra("url", "https://id.example.test");
	}

	@Test
	public void ticketJobIsCollectedNowOrWithTheOtp() throws Exception {
		Activity screen = collect(ticketJob());
		assertEquals(screen.getString(R.string.ticket_collect_text), ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutMain).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutOTP).getVisibility());

		screen.findViewById(R.id.btnCollectNow).performClick();
		Intent now = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), now.getComponent().getClassName());
		// Collect now for a job maps to START_EMAIL_COLLECT_CERT, while the same job sent with an
		// OTP maps to START_SMS_DEVICE_PROVISION.
		assertEquals(ActivityCode.START_EMAIL_COLLECT_CERT.ordinal(), now.getIntExtra(START_STATE, -1));
		assertEquals("42", now.getStringExtra("job"));
		assertEquals("a1b2-c3", now.getStringExtra("guid"));
		assertEquals("https://id.example.test", now.getStringExtra("url"));

		screen.findViewById(R.id.btnOTPOk).performClick();
		// An empty OTP field is refused with a toast and starts nothing; trim strips any
		// surrounding whitespace from the toast text before comparing.
		assertEquals(screen.getString(R.string.ticket_collect_otp_invalid), ShadowToast.getTextOfLatestToast().trim());
		assertNull(shadowOf(screen).getNextStartedActivity());
		((EditText) screen.findViewById(R.id.txtOTP)).setText(" 12 34 ");
		screen.findViewById(R.id.btnOTPOk).performClick();
		Intent withOtp = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityCode.START_SMS_DEVICE_PROVISION.ordinal(), withOtp.getIntExtra(START_STATE, -1));
		assertEquals("42", withOtp.getStringExtra("job"));
		assertEquals("1234", withOtp.getStringExtra("otp"));
		assertEquals("a1b2-c3", withOtp.getStringExtra("guid"));
		// The job preference reads 0 afterwards rather than the -1 default, so the activity wrote
		// it while handing off.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen).getInt("job", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void renewalIsCollectedNowAndOtpCancelShowsTheChoiceAgain() throws Exception {
		// A workflow without a job selects the renewal text and flow; the 7 is forwarded as an
		// int, unlike job.
		Activity screen = collect(new Intent().putExtra("workflow", 7).putExtra("url", "https://id.example.test"));
		assertEquals(screen.getString(R.string.ticket_collect_update_text), ((TextView) screen.findViewById(R.id.textView1)).getText().toString());

		// Cancelling OTP entry hides its layout and keeps the main choice visible, so collect now
		// still works afterwards.
		screen.findViewById(R.id.btnOTPCancel).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutMain).getVisibility());
		assertFalse(screen.findViewById(R.id.linearLayoutOTP).isShown());

		screen.findViewById(R.id.btnCollectNow).performClick();
		Intent renewal = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityCode.START_SMS_CERT_RENEWAL.ordinal(), renewal.getIntExtra(START_STATE, -1));
		assertEquals(7, renewal.getIntExtra("workflow", 0));
		assertEquals("https://id.example.test", renewal.getStringExtra("url"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen).getInt("workflow", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutAJobOrWorkflowThereIsNothingToCollect() throws Exception {
		// A job alone, with no guid or url, makes the activity finish during setup.
		assertTrue(collect(new Intent().putExtra("job", 42)).isFinishing());

		Activity later = collect(ticketJob());
		// Collect later finishes without starting MainActivity.
		later.findViewById(R.id.btnCollectLater).performClick();
		assertTrue(later.isFinishing());
		assertNull(shadowOf(later).getNextStartedActivity());
	}
}
