/*
 * Tests IdentityAgentExtensionActivity on a sign-data intent. pinFromDialog runs the library's PIN
 * prompt on its own thread and answers it through the dialog the activity shows. The first test
 * answers twice, then expects the activity to finish as cancelled, with the library's error and
 * empty signed data. The second test feeds a MyIdSignDataResponse through SigningCallbackUtilities
 * and checks the data is copied into an OK result. Both tests read the result intent from the
 * Robolectric shadow.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mideria.mcm.BehindLicenceCheck.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.myIDSecurityLibrary.ISigningResult;
import com.mideria.myIDSecurityLibrary.MyIdSignDataResponse;
import com.mideria.myIDSecurityLibrary.ReturnUserPinImpl;
import com.mideria.myIDSecurityLibrary.SigningCallbackUtilities;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IdentityAgentExtensionActivityTest {

	/**
	 * The prompt extra becomes the dialog title and the authData bytes become the dialog's auth
	 * text. pinFromDialog checks both against "Enter your PIN" and "Pay 10 EUR".
	 */
	private static Intent signDataRequest() {
		return new Intent("com.mideria.appextension.signdata")
				.putExtra("dataToSign", new byte[] {1, 2, 3})
				.putExtra("signingParameters.container", "container")
				.putExtra("signingParameters.algorithm", 1)
				.putExtra("signingParameters.authData", "Pay 10 EUR".getBytes())
				.putExtra("authenticationParameters.prompt", "Enter your PIN");
	}

	@Test
	public void signingRequestAsksForThePinAndReturnsTheLibraryError() throws Exception {
		IdentityAgentExtensionActivity activity =
				Robolectric.buildActivity(IdentityAgentExtensionActivity.class, signDataRequest()).setup().get();

		// The engine asks for the PIN from its signing thread, which waits for the dialog's answer
		assertEquals("1234", pinFromDialog(activity, false, "1234", AlertDialog.BUTTON_NEUTRAL, "(0 Attempts Remaining)"));
		// On the first attempt flag, the negative button returns an empty PIN whatever was typed
		// ("99"), and the attempts line is empty rather than showing a count.
		assertEquals("", pinFromDialog(activity, true, "99", AlertDialog.BUTTON_NEGATIVE, ""));

		// After the cancel, finishing happens off the test thread, so the test polls isFinishing
		// before it reads the result.
		await(activity::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(0, result.getByteArrayExtra("signedData").length);
		assertEquals("No signing credential in the keystore",
				((Exception) result.getSerializableExtra("signedDataException")).getMessage());
	}

	@Test
	public void signedDataIsReturnedAsOk() throws Exception {
		IdentityAgentExtensionActivity activity =
				Robolectric.buildActivity(IdentityAgentExtensionActivity.class, signDataRequest()).create().get();
		MyIdSignDataResponse response = new MyIdSignDataResponse();
		response.signedData = new byte[] {5, 6};
		response.certificateData = new byte[] {7};
		response.containerName = "container";

		// The activity's controller, read by field name, doubles as the ISigningResult that
		// SigningCallbackUtilities reports to.
		ISigningResult session = (ISigningResult) BehindLicenceCheck.get(activity, "extensionController");
		new SigningCallbackUtilities(session).invokeSigningSuccessCallback(response);
		// The success callback does not finish the activity at once. The result is set only after
		// the main looper runs the work posted to it.
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertArrayEquals(new byte[] {5, 6}, result.getByteArrayExtra("signedData"));
		assertArrayEquals(new byte[] {7}, result.getByteArrayExtra("certificateData"));
		assertEquals("container", result.getStringExtra("containerName"));
		assertFalse(result.hasExtra("signedDataException"));
	}

	/**
	 * Starts promptForUserPin on a separate thread through a FutureTask. It waits until the dialog
	 * is showing and that thread is parked in WAITING, then checks the title, auth text and
	 * attempts line. Next it types the PIN, clicks the given button and runs the main looper. It
	 * returns what the prompt returned, giving up with a TimeoutException after 5 seconds.
	 */
	private static String pinFromDialog(Activity activity, boolean firstAttempt, String pin, int button, String attemptsLine)
			throws Exception {
		FutureTask<String> engine = new FutureTask<>(
				() -> new ReturnUserPinImpl((IdentityAgentExtensionActivity) activity, activity.getApplicationContext(), firstAttempt)
						.promptForUserPin());
		Thread engineThread = new Thread(engine);
		engineThread.start();
		// Both isShowing and non-null are required, so a dialog dismissed by an earlier call in
		// the same test is not picked up again.
		AlertDialog dialog = await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing() ? latest : null;
		});
		// The engine's thread stays blocked until the dialog hands back the PIN
		await(() -> engineThread.getState() == Thread.State.WAITING);
		assertEquals("Enter your PIN", shadowOf(dialog).getTitle());
		assertEquals("Pay 10 EUR", ((TextView) dialog.findViewById(R.id.textViewAuthData)).getText().toString());
		assertEquals(attemptsLine, ((TextView) dialog.findViewById(R.id.textViewErrorMessage)).getText().toString());
		((EditText) dialog.findViewById(R.id.editTextAefPinEntry)).setText(pin);
		dialog.getButton(button).performClick();
		// The button's handlers are posted to the main looper, and they must run before the
		// blocked thread can be released.
		shadowOf(Looper.getMainLooper()).idle();
		return engine.get(5, TimeUnit.SECONDS);
	}
}
