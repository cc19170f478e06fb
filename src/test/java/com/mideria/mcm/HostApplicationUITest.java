/*
 * Tests HostApplicationUI on a host thread that BehindLicenceCheck starts before each test. Each
 * callback is run by engine() on a thread held in the engine field. screen() takes the next intent
 * the shadow application recorded, checks its class, waits until that thread is WAITING or has
 * ended, and only then builds the activity so the test can work its views. result() runs the main
 * looper before collecting the callback's value with a 10-second limit. Static fields on
 * BaseWorkflowActivity and ProvisionDeviceOTPActivity are written by reflection, and the engine
 * thread is interrupted after each test.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mideria.ProvisionCallback;
import com.mideria.dialog.AlertDialogActivity;
import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.NewPinActivity;
import com.mideria.dialog.PinActivity;
import com.mideria.dialog.PinPolicyFile;
import com.mideria.dialog.ProcessingActivity;
import com.mideria.dialog.ProvisionDeviceOTPActivity;
import com.mideria.dialog.QuestionActivity;
import com.mideria.dialog.RemoteUnlockActivity;
import com.mideria.dialog.RetryingNetworkConnectionActivity;
import com.mideria.dialog.SecurityQuestionsActivity;
import com.mideria.dialog.SelectMultiOptionActivity;
import com.mideria.logging.MoreDetailsActivity;
import com.mideria.util.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Calls each HostApplicationUI callback as the native engine does, from a thread of its own, then
 * works the screen it starts and checks what the callback returns.
 */
@RunWith(RobolectricTestRunner.class)
public class HostApplicationUITest {

	private Activity home;
	private HostThread hostThread;
	private HostApplicationUI ui;
	/**
	 * Only the most recent engine thread is kept; settled and stopEngine act on this one alone.
	 */
	private Thread engine;

	@Before
	public void startBehindLicenceCheck() throws Exception {
		home = Robolectric.buildActivity(Activity.class).setup().get();
		hostThread = BehindLicenceCheck.start(home);
		ui = (HostApplicationUI) hostThread.getCurrentApplication();
		setStatic(BaseWorkflowActivity.class, "resumed", true);
	}

	@After
	public void stopEngine() throws Exception {
		// Stays null in tests that never start an engine thread.
		if (engine != null) {
			// The interrupt frees a callback that is still blocked, and the join is limited to 5
			// seconds.
			engine.interrupt();
			engine.join(5000);
		}
	}

	@Test
	public void engineFilesAndLogLinesGoToTheExternalFilesFolder() throws Exception {
		assertTrue(ui.saveFileContents("engine.xml", "<settings/>"));
		assertEquals("<settings/>", ui.loadFileContents("engine.xml"));
		// The file the callback saved is found under getExternalFilesDir(null).
		assertTrue(new File(home.getExternalFilesDir(null), "engine.xml").isFile());

		// The log line is expected in mcmlog.txt, in the same folder as the engine files.
		new HostLog(hostThread, HostThreadWrapper.getInstance().getSecureElement()).log("engine line");
		String log = new String(Files.readAllBytes(new File(home.getExternalFilesDir(null), "mcmlog.txt").toPath()));
		assertTrue(log, log.contains("engine line"));
	}

	@Test
	public void promptForUserPinReturnsTheEnteredPinAndIgnoresAnEmptyOne() throws Exception {
		FutureTask<String> pin = engine(() -> ui.promptForUserPin(3, false));
		PinActivity screen = screen(PinActivity.class);
		assertEquals(home.getString(R.string.pin_header_title), text(screen, R.id.headerText));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.subHeadingText).getVisibility());

		EditText field = screen.findViewById(R.id.cryptoPin);
		// Pressing next with an empty field must leave the screen open and the engine waiting.
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(screen.isFinishing());

		field.setText("1234");
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(screen.isFinishing());
		assertEquals("1234", result(pin));
	}

	@Test
	public void promptForNewUserPinSavesThePolicyAndReturnsTheAcceptedPin() throws Exception {
		FutureTask<String> pin = engine(() -> ui.promptForNewUserPinWithConfirmAndPolicy("[a-z]", "[A-Z]", "[0-9]", "", "", 4, 8, "<PinPolicy/>"));
		NewPinActivity screen = screen(NewPinActivity.class);
		// The policy XML handed to the callback is read back through PinPolicyFile on the screen.
		assertEquals("<PinPolicy/>", new PinPolicyFile(screen).loadPolicy().xml);
		assertEquals("", text(screen, R.id.pinPolicyText));   // the engine's template is empty

		((EditText) screen.findViewById(R.id.EnterPIN)).setText("1234");
		EditText confirm = screen.findViewById(R.id.ConfirmPIN);
		confirm.setText("1234");
		confirm.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// the stand-in engine's doesPINMeetPolicy refuses every PIN: the screen stays
		assertFalse(screen.isFinishing());
		assertFalse(pin.isDone());

		screen.submitPin();   // what the confirm field does once the engine accepts the PIN
		assertEquals("1234", result(pin));
	}

	@Test
	public void getAnswerToQuestionAnswersTheJobAndPasswordKeysItselfAndAsksTheRest() throws Exception {
		WorkflowProperties properties = HostThreadWrapper.getInstance().getWorkflowProperties();
		properties.setJobId("42");
		properties.setOtp("secret");
		HostThreadWrapper.getInstance().connectHostThread();
		// awaitIdle returns once the host thread waits again with an empty message queue, so the
		// host thread has handled any messages queued so far before the questions below run.
		BehindLicenceCheck.awaitIdle(hostThread);
		// Keys 890050 and 890051 return the job id and OTP from the workflow properties without
		// starting a screen.
		assertEquals("42", result(engine(() -> ui.getAnswerToQuestion("890050", "", "text"))));
		assertEquals("secret", result(engine(() -> ui.getAnswerToQuestion("890051", "", "text"))));

		FutureTask<String> answer = engine(() -> ui.getAnswerToQuestion("123", "", "number"));
		QuestionActivity screen = screen(QuestionActivity.class);
		EditText field = screen.findViewById(R.id.editResponse);
		field.setText("7");
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals("7", result(answer));

		answer = engine(() -> ui.getAnswerToQuestion("123", "", "text"));
		screen = screen(QuestionActivity.class);
		screen.findViewById(R.id.backToMenuBtn).performClick();
		// Back and then yes on the confirmation ends the prompt with null.
		confirmCancel(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertNull(result(answer));
		// once cancelled, every prompt answers null at once
		assertNull(result(engine(() -> ui.getAnswerToQuestion("123", "", "text"))));
	}

	@Test
	public void promptForPassPhrasesKeepsTheAnswersOnceAllAreGiven() throws Exception {
		FutureTask<Integer> asked = engine(() -> ui.promptForPassPhrases("info", new String[] {"First pet?", "Town?"}, new String[] {"", "0"}));
		SecurityQuestionsActivity screen = screen(SecurityQuestionsActivity.class);
		LinearLayout panel = screen.findViewById(R.id.questionPanel);
		// Children alternate label and field: index 0 labels the first question, 1 is its field, 2
		// is "Town?", 3 is its field.
		assertEquals("Town?", ((TextView) panel.getChildAt(2)).getText().toString());
		EditText first = (EditText) panel.getChildAt(1);
		EditText last = (EditText) panel.getChildAt(3);

		last.setText("Leeds");
		last.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// With only the last answer given, the screen stays open.
		assertFalse(screen.isFinishing());

		first.setText("Rex");
		// Next is pressed on the last field again; now that both fields are filled the callback
		// returns 0, and the answers stay readable by index through getSecurityAnswer.
		last.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(0, (int) result(asked));
		assertEquals("Rex", ui.getSecurityAnswer(0));
		assertEquals("Leeds", ui.getSecurityAnswer(1));
	}

	@Test
	public void promptForSelectOptionReturnsTheCheckedIndex() throws Exception {
		FutureTask<Integer> selected = engine(() -> ui.promptForSelectOption("", "890004", "",
				new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"1", "2", "3"}));
		SelectMultiOptionActivity screen = screen(SelectMultiOptionActivity.class);
		assertEquals(home.getString(R.string.cancel_mobile_identity_reason), text(screen, R.id.headerText));
		RadioGroup options = screen.findViewById(R.id.radioGroup1);
		// One radio button per option, so three.
		assertEquals(3, options.getChildCount());

		screen.findViewById(R.id.backToMenuBtn).performClick();
		// No on the confirmation keeps the selection screen open.
		confirmCancel(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(screen.isFinishing());

		// check takes a view id; the callback is expected to return index 1.
		options.check(1);
		screen.findViewById(R.id.submitButton).performClick();
		assertEquals(1, (int) result(selected));
	}

	@Test
	public void promptForRetryOtpCountsTheFailedAttempts() throws Exception {
		// The static counter is zeroed here and again at the end, so this test starts with no
		// failures and leaves none behind.
		setStatic(ProvisionDeviceOTPActivity.class, "failedAttempts", 0);
		FutureTask<String> otp = engine(() -> ui.promptForRetryOTP(2));
		ProvisionDeviceOTPActivity screen = screen(ProvisionDeviceOTPActivity.class);
		// With 2 allowed and 0 failures so far, the message reads 1 attempt remaining.
		assertEquals("Incorrect password. You have 1 attempt remaining.", text(screen, R.id.otpIncorrect));
		EditText field = screen.findViewById(R.id.otpTextField);
		field.setText("12 34");
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// Typed as "12 34", the OTP comes back as "1234" without the space.
		assertEquals("1234", result(otp));

		// the second wrong password uses up the attempts: the engine gets no OTP
		otp = engine(() -> ui.promptForRetryOTP(2));
		screen = screen(ProvisionDeviceOTPActivity.class);
		// The second call uses up the attempts: the screen finishes with result code 2 and error
		// id 891315, and the engine receives null.
		assertTrue(screen.isFinishing());
		assertEquals(2, shadowOf(screen).getResultCode());
		assertEquals("891315", shadowOf(screen).getResultIntent().getStringExtra("userErrorID"));
		assertNull(result(otp));
		setStatic(ProvisionDeviceOTPActivity.class, "failedAttempts", 0);
	}

	@Test
	public void remotePinUnlockReturnsTheCodeAndNewPinAsXml() throws Exception {
		// Cleared first so no unlock code from an earlier test is shown on the screen.
		ui.clearRemoteUnlockPinData();
		FutureTask<String> unlock = engine(() -> ui.remotePinUnlock("SERIAL1", "CHALLENGE"));
		RemoteUnlockActivity screen = screen(RemoteUnlockActivity.class);
		assertEquals("SERIAL1", text(screen, R.id.smallSubHeaderText));
		assertEquals("CHALLENGE", text(screen, R.id.TextUnlockChallenge));
		int[] parts = {R.id.EditUnlockCode_part1, R.id.EditUnlockCode_part2, R.id.EditUnlockCode_part3,
				R.id.EditUnlockCode_part4, R.id.EditUnlockCode_part5};
		for (int i = 0; i < parts.length; i++) {
			((EditText) screen.findViewById(parts[i])).setText("AB" + i + "CD");   // each part keeps 4 characters
		}
		((EditText) screen.findViewById(R.id.EditNewPin)).setText("1111");
		EditText confirm = screen.findViewById(R.id.EditConfirmPin);
		confirm.setText("1112");
		confirm.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// The mismatched confirmation 1112 is passed through unchanged, and the five 4-character
		// parts are joined into a 20-character code.
		assertEquals("<remoteUnlock><newPin>1111</newPin><confirmNewPin>1112</confirmNewPin>"
				+ "<unlockCode>AB0CAB1CAB2CAB3CAB4C</unlockCode></remoteUnlock>", result(unlock));

		// asked again, the screen shows the code already entered; back and yes cancel the unlock
		unlock = engine(() -> ui.remotePinUnlock("SERIAL1", "CHALLENGE"));
		screen = screen(RemoteUnlockActivity.class);
		// The third part still shows "AB2C", the value entered above.
		assertEquals("AB2C", text(screen, R.id.EditUnlockCode_part3));
		screen.findViewById(R.id.backToMenuBtn).performClick();
		confirmCancel(DialogInterface.BUTTON_POSITIVE);
		assertNull(result(unlock));

		// The XML is built by StringUtils.format, which keeps a value holding its own placeholder as it is
		assertEquals("<newPin>{0}</newPin>", result(engine(() -> StringUtils.format("<newPin>{0}</newPin>", "{0}"))));
	}

	@Test
	public void errorDialogAndPopupReleaseTheEngineWithTheButtonPressed() throws Exception {
		// Executors.callable wraps the void callback so that it can run as a FutureTask that
		// returns null.
		FutureTask<Object> shown = engine(Executors.callable(() -> ui.displayErrorDialog("Title", "Message")));
		screen(AlertDialogActivity.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(alert).getMessage().toString());
		// The engine stays blocked until a dialog button is pressed.
		assertFalse(shown.isDone());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		result(shown);

		FutureTask<Integer> popup = engine(() -> ui.displayPopup("1", "2", new String[] {"3", "4"}));
		// displayPopup starts no activity, so the test waits for the engine and then runs the
		// looper to show the dialog.
		settled();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// With the two options given, the negative button returns 1.
		assertEquals(1, (int) result(popup));

		// yes on prompt 891367 also hands over to the workflow control screen
		popup = engine(() -> ui.displayPopup("891367", "2", new String[0]));
		settled();
		shadowOf(Looper.getMainLooper()).idle();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		// Prompt 891367 labels its positive button "Now"; pressing it returns 0 and starts
		// WorkflowControlActivity in mode 13.
		assertEquals("Now", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, (int) result(popup));
		assertEquals(13, startMode(nextStarted()));
	}

	@Test
	public void localErrorShowsTheErrorScreenWithRetryBackAndMoreDetails() throws Exception {
		// The workflow is set before the error so the screen's heading and buttons match
		// provisioning.
		HostThreadWrapper.getInstance().getWorkflowProperties().setCurrentWorkflow(HostMessageType.eProvisionDevice);
		onEngine(() -> ui.localError(0, "Engine failed", "1", "500", "IA1"));
		ErrorActivity screen = screen(ErrorActivity.class);
		assertEquals(home.getString(R.string.myid_contact_admin), text(screen, R.id.headerText));
		assertEquals("Engine failed", text(screen, R.id.subHeaderText));

		screen.findViewById(R.id.retryBtn).performClick();
		// Retry starts WorkflowControlActivity in mode 12; back starts mode 2 with the status
		// "500" and the diagnostic code "IA1" from the error.
		assertEquals(12, startMode(nextStarted()));
		screen.findViewById(R.id.backToMenuBtn).performClick();
		Intent workflow = nextStarted();
		assertEquals(2, startMode(workflow));
		assertEquals("500", workflow.getStringExtra("HttpStatus"));
		assertEquals("IA1", workflow.getStringExtra("DiagnosticCode"));
		screen.findViewById(R.id.more_details_button).performClick();
		MoreDetailsActivity details = screen(MoreDetailsActivity.class);
		// The details text includes the HTTP status, as ": 500" followed by a new line.
		assertTrue(text(details, R.id.subHeaderText).contains(": 500\n"));
	}

	@Test
	public void remoteErrorShowsTheServerMessage() throws Exception {
		HostThreadWrapper.getInstance().getWorkflowProperties().setCurrentWorkflow(HostMessageType.eGetJobs);
		onEngine(() -> ui.remoteError(0, "title", "Server said no", "90200052", null, null));
		ErrorActivity screen = screen(ErrorActivity.class);
		assertEquals(home.getString(R.string.contact_your_administrator), text(screen, R.id.headerText));
		assertEquals("Server said no", text(screen, R.id.subHeaderText));
		// This remote error on eGetJobs offers no retry button.
		assertEquals(View.GONE, screen.findViewById(R.id.retryBtn).getVisibility());

		// no status and no diagnostic code: the details screen starts without extras
		screen.findViewById(R.id.more_details_button).performClick();
		assertNull(screen(MoreDetailsActivity.class).getIntent().getExtras());
	}

	@Test
	public void localErrorTitleAndTextFollowTheStatusAndDiagnosticCode() throws Exception {
		// an empty error code (a new String, as the engine passes it) shows nothing
		onEngine(() -> ui.localError(0, "m", new String(""), "", ""));
		// No screen was started for an empty error code.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		onEngine(() -> ui.localError(0, "m", "1", "503", ""));
		Intent busy = nextStarted();
		// Status 503 gives the server_busy_try_later caption with no error text.
		assertEquals(home.getString(R.string.server_busy_try_later), busy.getStringExtra("CaptionText"));
		assertNull(busy.getStringExtra("errorText"));

		onEngine(() -> ui.localError(0, "m", "891362", "", "IA17018"));
		Intent clock = nextStarted();
		// Error 891362 with diagnostic IA17018 gives the check_device_time caption and keeps the
		// message as errorText.
		assertEquals(home.getString(R.string.check_device_time), clock.getStringExtra("CaptionText"));
		assertEquals("m", clock.getStringExtra("errorText"));
	}

	@Test
	public void provisionDeviceDoneCompletesTheWorkflowAndReportsSuccess() throws Exception {
		List<ProvisionCallback.ProvisionResult> results = new ArrayList<>();
		HostThreadWrapper.getInstance().setProvisionCallback(results::add);
		HostThreadWrapper.getInstance().getWorkflowProperties().setCurrentWorkflow(HostMessageType.eProvisionDevice);
		onEngine(() -> ui.provisionDeviceDone("", "", "", "", false));
		CompleteActivity screen = screen(CompleteActivity.class);
		assertEquals(home.getString(R.string.provisioning_done_please_wait), text(screen, R.id.headerText));

		// the app is not started (the licence check refused), so the screen returns by itself
		assertEquals(View.GONE, screen.findViewById(R.id.backToMenuBtn).getVisibility());
		// Moving the looper clock on by 3 seconds runs the screen's delayed return, which starts
		// workflow control in mode 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent workflow = nextStarted();
		assertEquals(4, startMode(workflow));
		// The test expects building WorkflowControlActivity from this intent to report Success and
		// to set the current workflow to eDone.
		Robolectric.buildActivity(WorkflowControlActivity.class, workflow).setup();
		assertEquals(List.of(ProvisionCallback.ProvisionResult.Success), results);
		assertEquals(HostMessageType.eDone, HostThreadWrapper.getInstance().getWorkflowProperties().getCurrentWorkflow());
	}

	@Test
	public void abortEndsTheWorkflowAsUserAborted() throws Exception {
		List<ProvisionCallback.ProvisionResult> results = new ArrayList<>();
		HostThreadWrapper.getInstance().setProvisionCallback(results::add);
		onEngine(() -> ui.abort(0, ""));
		Intent workflow = nextStarted();
		// Abort starts workflow control in mode 5, and building it is expected to report
		// UserAborted.
		assertEquals(5, startMode(workflow));
		Robolectric.buildActivity(WorkflowControlActivity.class, workflow).setup();
		assertEquals(List.of(ProvisionCallback.ProvisionResult.UserAborted), results);
	}

	@Test
	public void progressViewShowsTheWorkflowAndItsCancelAbortsTheNextPrompt() throws Exception {
		HostThreadWrapper.getInstance().getWorkflowProperties().setCurrentWorkflow(HostMessageType.eProvisionDevice);
		onEngine(() -> ui.showProgressView());
		ProcessingActivity screen = screen(ProcessingActivity.class);
		// For eProvisionDevice the sub-header reads provision_mobile_identity.
		assertEquals(home.getString(R.string.provision_mobile_identity), text(screen, R.id.subHeaderText));

		screen.findViewById(R.id.backToMenuBtn).performClick();
		confirmCancel(DialogInterface.BUTTON_POSITIVE);
		// After a confirmed cancel on the progress screen, the next prompt returns null at once
		// and starts no screen.
		assertNull(result(engine(() -> ui.promptForUserPin(3, true))));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void retriesShowTheCountUntilTheyEnd() throws Exception {
		FutureTask<Object> starting = engine(Executors.callable(() -> ui.startingRetries()));
		RetryingNetworkConnectionActivity screen = screen(RetryingNetworkConnectionActivity.class);
		// startingRetries is expected to return once the retry screen has been built.
		result(starting);   // released once the retry screen is visible

		onEngine(() -> ui.updateRetryCount(2, 5));
		// The count update only reaches the label after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Attempt 2 of 5", text(screen, R.id.reconnectionAttemptLabel));

		screen.findViewById(R.id.cancelBtn).performClick();
		confirmCancel(DialogInterface.BUTTON_POSITIVE);

		onEngine(() -> ui.endingRetries());
		Intent processing = nextStarted();
		assertEquals(ProcessingActivity.class.getName(), processing.getComponent().getClassName());
		// endingRetries starts ProcessingActivity with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((processing.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Robolectric.buildActivity(ProcessingActivity.class, processing).setup();
	}

	// --- the engine thread and the screens it starts

	private <T> FutureTask<T> engine(Callable<T> callback) {
		FutureTask<T> task = new FutureTask<>(callback);
		// Replaces any earlier engine thread in the field, which leaves only the newest one for
		// settled and stopEngine.
		engine = new Thread(task, "engine");
		engine.start();
		return task;
	}

	private void onEngine(Runnable callback) throws Exception {
		// Used for callbacks that return without waiting for a screen; it blocks until the
		// callback has finished.
		result(engine(Executors.callable(callback)));
	}

	/** Waits until the engine started a screen and waits in lock() (or returned), then builds the screen. */
	private <A extends Activity> A screen(Class<A> type) throws Exception {
		Intent started = nextStarted();
		assertEquals(type.getName(), started.getComponent().getClassName());
		settled();
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private void settled() throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// TERMINATED is accepted as well, for callbacks that return without blocking; a null
		// engine passes at once.
		while (engine != null && engine.getState() != Thread.State.WAITING && engine.getState() != Thread.State.TERMINATED) {
			assertTrue("engine thread did not settle", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
	}

	private static Intent nextStarted() throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		Intent started;
		// getNextStartedActivity removes the intent it returns, so repeated calls return each
		// started screen once; the loop polls because the engine thread starts screens on its own
		// schedule.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			assertTrue("no screen started", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
		}
		return started;
	}

	private static <T> T result(FutureTask<T> callback) throws Exception {
		// Runs main-thread work the callback posted before waiting for its value.
		shadowOf(Looper.getMainLooper()).idle();
		return callback.get(10, TimeUnit.SECONDS);
	}

	/** Presses a button of the cancel confirmation that a screen's back button opened. */
	private static void confirmCancel(int button) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must be showing before the press and must be dismissed after the looper runs.
		assertTrue(confirm.isShowing());
		confirm.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(confirm.isShowing());
	}

	private static int startMode(Intent workflow) {
		assertEquals(WorkflowControlActivity.class.getName(), workflow.getComponent().getClassName());
		// A missing extra yields -1, which fails the comparison with the expected mode.
		return workflow.getIntExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", -1);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target writes the static field.
		field.set(null, value);
	}
}
