/*
 * Robolectric tests of IdentityAgent.changePin. The first checks that each refusal both throws and
 * reports Failure to the callback: an application context, an Activity on the main thread, and an
 * Activity on a worker thread. The second reaches ChangePinActivity through
 * WorkflowControlActivity, drives the screen through its validation messages and then its locked
 * result, and checks what CompleteActivity reports after it is backed out. Both tests add to the
 * results list, which starts empty because JUnit creates a fresh instance for each test.
 */
package com.mideria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.ChangePinCallback.ChangePinResult;
import com.mideria.dialog.ChangePinActivity;
import com.mideria.dialog.CompleteActivity;
import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.R;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.myIDSecurityLibrary.InvalidContextException;
import com.mideria.myIDSecurityLibrary.NotRunningOnBackgroundThreadException;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdentityAgentTest {

	/**
	 * Extra that picks WorkflowControlActivity's mode; this test starts with 11 and expects 3
	 * after completion.
	 */
	private static final String START_MODE = "com.mideria.mcm.WorkflowControlActivity.StartMode";

	private final List<ChangePinResult> results = new ArrayList<>();

	@Test
	public void changePinRefusalsReachTheCallbackAndThrow() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The application context is refused even on the main thread, so the context is checked
		// before the thread.
		assertTrue(changePin(activity.getApplicationContext()) instanceof InvalidContextException);
		assertTrue(changePin(activity) instanceof NotRunningOnBackgroundThreadException);
		Throwable[] offMainThread = new Throwable[1];
		Thread worker = new Thread(() -> offMainThread[0] = changePin(activity));
		worker.start();
		// Waits up to 30 seconds; if the worker has not finished by then, offMainThread[0] stays
		// null and the assertion below fails.
		worker.join(30000);
		assertTrue(offMainThread[0] instanceof UnlicencedException);

		assertEquals(Arrays.asList(ChangePinResult.Failure, ChangePinResult.Failure, ChangePinResult.Failure), results);
	}

	@Test
	public void changePinScreenReportsItsOutcomeToTheCallback() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BehindLicenceCheck.start(activity);
		// The screen is reached by intent rather than through changePin, so the callback is
		// installed here.
		HostThreadWrapper.getInstance().setChangePinCallback(results::add);

		// The intent changePin sends once the licence check has passed
		Intent startIntent = new Intent(activity, WorkflowControlActivity.class).putExtra(START_MODE, 11);
		WorkflowControlActivity wca = Robolectric.buildActivity(WorkflowControlActivity.class, startIntent).setup().get();
		// In mode 11 WorkflowControlActivity must start ChangePinActivity straight away.
		Intent change = shadowOf(wca).getNextStartedActivity();
		assertEquals(ChangePinActivity.class.getName(), change.getComponent().getClassName());
		ChangePinActivity screen = Robolectric.buildActivity(ChangePinActivity.class, change).setup().get();

		// Each submit runs the screen's own checks, and the returned header text is its verdict.
		assertEquals(screen.getString(R.string.new_pin_same_as_old), submit(screen, "1111", "1111", "1111"));
		// The stand-in engine's policy check passes no PIN
		assertEquals(screen.getString(R.string.new_and_confirm_pins_dont_match), submit(screen, "1111", "2222", "2222"));
		// Rejected submissions do not reach the callback.
		assertTrue(results.isEmpty());

		// Past that check the stand-in keystore refuses the PIN and has no attempts left: PIN locked
		assertFalse(HostThreadWrapper.getInstance().isKeystoreReady());
		// Runs handlePinChangeResult directly; its outcome is read from the next started activity.
		BehindLicenceCheck.call(screen, "handlePinChangeResult", new Class<?>[0]);
		Intent completeIntent = shadowOf(screen).getNextStartedActivity();
		assertEquals(CompleteActivity.class.getName(), completeIntent.getComponent().getClassName());
		// The default is true, so a missing extra also fails this assertion.
		assertFalse(completeIntent.getBooleanExtra("IsSuccess", true));
		CompleteActivity complete = Robolectric.buildActivity(CompleteActivity.class, completeIntent).setup().get();
		complete.onBackPressed();

		// Exactly one result, PinLocked; the two rejected submissions added nothing.
		assertEquals(Arrays.asList(ChangePinResult.PinLocked), results);
		// The default is 0, so a missing mode extra fails.
		assertEquals(3, shadowOf(complete).getNextStartedActivity().getIntExtra(START_MODE, 0));
	}

	/**
	 * Returns the refusal instead of throwing, so one test can collect several; null means
	 * changePin accepted the call.
	 */
	private Throwable changePin(Context context) {
		try {
			IdentityAgent.changePin(context, results::add);
			return null;
		} catch (Exception refused) {
			return refused;
		}
	}

	private static String submit(ChangePinActivity screen, String existing, String newPin, String confirm) {
		((EditText) screen.findViewById(R.id.enterExistingPIN)).setText(existing);
		((EditText) screen.findViewById(R.id.enterNewPIN)).setText(newPin);
		EditText confirmField = (EditText) screen.findViewById(R.id.confirmNewPIN);
		confirmField.setText(confirm);
		// The editor action on the confirm field submits the form without a button press.
		confirmField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// subHeaderText holds the validation message after submission.
		return ((TextView) screen.findViewById(R.id.subHeaderText)).getText().toString();
	}
}
