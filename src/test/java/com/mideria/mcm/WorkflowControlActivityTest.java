/*
 * Tests WorkflowControlActivity for each start mode. Each test starts the activity with a mode,
 * follows the screens it opens for result and hands their results back by hand. It then captures
 * what gets queued on the host thread and checks the message type and parameters. Also covered: QR
 * provisioning through the scan and valid-client screens, restoring after process death with no
 * host thread, rejecting malformed QR codes, opening the QR screen without a camera preview, PIN
 * unblock in both forms, and enabling fingerprint. The static helpers here are shared with
 * MainActivityTest and ServerUrlActivityTest.
 */
package com.mideria.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.mideria.FingerprintCallback;
import com.mideria.dialog.EnableFingerprintActivity;
import com.mideria.dialog.ProcessingActivity;

import com.mideria.dialog.QRCodeActivity;
import com.mideria.dialog.WaitingForValidClientActivity;
import com.mideria.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkflowControlActivityTest {

	/**
	 * In these tests, mode 1 is QR provisioning, 6 is SMS provisioning, 7 is SMS renewal, 8 is PIN
	 * unblock with the server, 9 is assisted unlock and 10 is enable fingerprint.
	 */
	static final String START_MODE = "com.mideria.mcm.WorkflowControlActivity.StartMode";

	@Test
	public void scannedQrCodeIsProvisionedOnceTheClientIsValid() throws Exception {
		HostThread host = BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		// The intent IdentityAgent.provisionIdFromQRCode sends once the licence check has passed
		WorkflowControlActivity wca = startWca(new Intent().putExtra(START_MODE, 1)
				.putExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));
		// Mode 1 first opens the QR scanner for result with request code 1.
		IntentForResult scan = nextForResult(QRCodeActivity.class, 1);

		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, scan.intent).setup().get();
		qr.onScanResult("myidmcm://provisiondevice/JOB7/GUID-1/otp=OTP9/https://server.example");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(qr.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());

		// The scan result is passed on by hand. The activity copies the parsed fields into the
		// shared workflow properties.
		shadowOf(wca).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
		WorkflowProperties properties = HostThreadWrapper.getInstance().getWorkflowProperties();
		assertEquals("JOB7", properties.getJobId());
		assertEquals("GUID-1", properties.getGuid());
		assertEquals("OTP9", properties.getOtp());
		assertEquals("https://server.example", properties.getUrl());

		// Waiting for a valid client: its appearance resets the host thread with the scanned URL
		IntentForResult wait = nextForResult(WaitingForValidClientActivity.class, 6);
		WaitingForValidClientActivity waiting = Robolectric.buildActivity(WaitingForValidClientActivity.class, wait.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The reset runs on the host thread, so client validity and the stored URL are checked
		// only once it is idle.
		BehindLicenceCheck.awaitIdle(host);
		assertTrue(HostThread.isClientValid());
		assertEquals("https://server.example", PrefsUtils.getPreference(wca, "main_url"));
		assertTrue(waiting.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(waiting).getResultCode());

		// Only the result from the waiting screen queues the provisioning message. Its parameters
		// come in the order OTP, job, GUID.
		List<QueuedMessage> queued = queuedDuring(host, () ->
				shadowOf(wca).receiveResult(wait.intent, Activity.RESULT_OK, shadowOf(waiting).getResultIntent()));
		assertEquals(1, queued.size());
		assertMessage(queued.get(0), HostMessageType.eProvisionDevice, "OTP9", "JOB7", "GUID-1");
		assertEquals(HostMessageType.eProvisionDevice, properties.getCurrentWorkflow());
	}

	@Test
	public void provisioningScreenRecreatedAfterProcessDeathStartsWithoutAHostThread() throws Exception {
		// Stopping the host first means the restored activity finds no host thread, even though
		// the saved state names a workflow that is running.
		BehindLicenceCheck.stop();
		Bundle saved = new Bundle();
		// The workflow is saved as an ordinal under this key, just as the activity stores it.
		saved.putInt("com.mideria.mcm.currentWorkflow", HostMessageType.eProvisionDevice.ordinal());

		// The restart is refused by the licence check, so there is no host thread whose workflow to abort
		WorkflowControlActivity wca = Robolectric.buildActivity(WorkflowControlActivity.class).create(saved).get();
		// With no host thread to abort, the activity stays open instead of finishing.
		assertNull(wca.getHostThread());
		assertFalse(wca.isFinishing());
	}

	@Test
	public void malformedQrCodeIsRefusedUntilTheUserConfirms() throws Exception {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		BehindLicenceCheck.start(context);
		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();

		// McmUriParser: the OTP segment must be "otp=<value>"
		qr.onScanResult("myidmcm://provisiondevice/JOB7/GUID-1/pin=OTP9/https://server.example");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(qr.isFinishing());
		// The malformed code leaves the scanner open with a retry dialog.
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());

		// While the dialog shows, scans are dropped; after OK a good scan completes
		String good = "myidmcm://provisiondevice/JOB7/GUID-1/otp=OTP9/https://server.example";
		qr.onScanResult(good);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(qr.isFinishing());
		// Confirming the dialog turns scanning back on, so the next good scan finishes the screen.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		qr.onScanResult(good);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(qr.isFinishing());
	}

	@Test
	public void qrScreenOpensWithoutPreviewWhenTheCameraHasNoPreviewWiderThan700() throws Exception {
		BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		// A rear camera with Robolectric's preview sizes, 320x240 and 640x480
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo rear = new Camera.CameraInfo();
		rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, rear);

		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		// The preview frame stays empty and the screen stays open, so the camera set up above
		// gives no usable preview.
		assertEquals(0, ((FrameLayout) qr.findViewById(R.id.camera_preview)).getChildCount());
		assertFalse(qr.isFinishing());
	}

	@Test
	public void unlockPinWithTheServerAndAssistedUnlockQueueTheirWorkflows() throws Exception {
		HostThread host = BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());

		// With the server: once a valid client is there
		WorkflowControlActivity wca = startWca(new Intent().putExtra(START_MODE, 8));
		// Mode 8 first waits for a valid client, with request code 8. An OK result with a null
		// intent is enough to queue ePinUnblock.
		IntentForResult wait = nextForResult(WaitingForValidClientActivity.class, 8);
		List<QueuedMessage> queued = queuedDuring(host, () -> shadowOf(wca).receiveResult(wait.intent, Activity.RESULT_OK, null));
		assertEquals(1, queued.size());
		assertMessage(queued.get(0), HostMessageType.ePinUnblock, "", null, null);

		// Assisted: at once, behind the progress screen
		queued = queuedDuring(host, () -> startWca(new Intent().putExtra(START_MODE, 9)));
		assertEquals(1, queued.size());
		assertMessage(queued.get(0), HostMessageType.eRemotePinUnlock, "", null, null);
		assertEquals(ProcessingActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enableFingerprintWithTheStandInKeystoreReportsPinLocked() throws Exception {
		BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		List<FingerprintCallback.FingerprintResult> results = new ArrayList<>();
		// The list collects every result the fingerprint callback reports, so the test can check
		// both that nothing was reported and what was reported.
		HostThreadWrapper.getInstance().setFingerprintCallback(results::add);

		WorkflowControlActivity wca = startWca(new Intent().putExtra(START_MODE, 10));
		Intent enable = shadowOf(wca).getNextStartedActivity();
		assertEquals(EnableFingerprintActivity.class.getName(), enable.getComponent().getClassName());
		EnableFingerprintActivity screen = Robolectric.buildActivity(EnableFingerprintActivity.class, enable).setup().get();
		EditText pin = (EditText) screen.findViewById(R.id.cryptoPin);
		// With an empty PIN, the editor action reports nothing.
		pin.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(results.isEmpty());

		// The stand-in keystore verifies no PIN and has no attempts left
		pin.setText("1234");
		pin.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(Collections.singletonList(FingerprintCallback.FingerprintResult.PinLocked), results);
		// After PinLocked, the screen starts an activity with start mode 3.
		assertEquals(3, shadowOf(screen).getNextStartedActivity().getIntExtra(START_MODE, 0));
	}

	/**
	 * Changes the caller's intent by setting its class, then takes the activity through its full
	 * setup lifecycle.
	 */
	public static WorkflowControlActivity startWca(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), WorkflowControlActivity.class);
		return Robolectric.buildActivity(WorkflowControlActivity.class, intent).setup().get();
	}

	/**
	 * Removes the next started-for-result intent from the application's list and checks its target
	 * and request code. Each call uses up one entry, so calls must follow the order in which
	 * screens were started.
	 */
	public static IntentForResult nextForResult(Class<?> screen, int requestCode) {
		IntentForResult started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	/** Runs the action while holding the host thread's queue, and returns what it queued. */
	@SuppressWarnings("unchecked")
	public static List<QueuedMessage> queuedDuring(HostThread host, Runnable action) throws Exception {
		// Waiting for idle first keeps messages from earlier steps out of the captured list.
		BehindLicenceCheck.awaitIdle(host);
		synchronized (host) {
			action.run();
			// The queue is copied inside the same synchronized block on host as the action. The
			// copy is a new list, so later queue changes don't alter it.
			return new ArrayList<>((List<QueuedMessage>) BehindLicenceCheck.get(host, "messageQueue"));
		}
	}

	/**
	 * A null parameter means the message must carry null in that position.
	 */
	public static void assertMessage(QueuedMessage message, HostMessageType type, String param1, String param2, String param3) {
		assertEquals(type, message.getMessageType());
		assertEquals(param1, message.getParam1());
		assertEquals(param2, message.getParam2());
		assertEquals(param3, message.getParam3());
	}
}
