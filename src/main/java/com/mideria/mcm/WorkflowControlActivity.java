/*
 * Takes an integer start mode from the launching intent and either launches a sub-activity, loads
 * provisioning values into the shared WorkflowProperties and waits for a valid client, or ends the
 * current workflow with a result and clears pending callbacks. onActivityResult then handles
 * request code 1 from the QR code screen and codes 6, 7 and 8, the numbers passed to
 * startWaitingForValidClient. Each of these either starts the matching host-thread workflow or
 * finishes. The provisionViaQRCode flag is shared by these paths and survives recreation through
 * the saved instance state. Storage permission results are handled separately and either finish
 * with a result or show a rationale dialog.
 */
package com.mideria.mcm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.mideria.ExportCallback;
import com.mideria.ProvisionCallback;
import com.mideria.UpdateCallback;
import com.mideria.dialog.ChangePinActivity;
import com.mideria.dialog.EnableFingerprintActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.QRCodeActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.util.StringUtils;

/*
 * Drives the provisioning and update workflows according to the start mode
 * passed in the launching intent.
 */
public class WorkflowControlActivity extends BaseWorkflowActivity {
	
	/**
	 * This is the only request code onRequestPermissionsResult acts on; it has the same value as
	 * the QR code request, but it arrives through a different callback.
	 */
	private final int REQUEST_STORAGE_PERMISSIONS = 1;
	
	// Indicates whether the provision is being done by QR Code
	private boolean provisionViaQRCode = false;

	/**
	 * Mode 12 is rewritten to 1 or 6 before the switch; 0 and unlisted values do nothing.
	 */
	private int startMode;
	
	/**
	 * Used as the rationale dialog's message and cleared after every handled permission result.
	 */
	private String rationaleMessage;

	/**
	 * Static so any activity can show it: the error screen hides retry and is told to stay open,
	 * leaving the user with only the contact-admin message.
	 */
	public static void showVersionNotSupported(final Activity activity) {
		// Create relevant extras for the intent being launched
		final Intent intent = new Intent(activity, ErrorActivity.class);
		final HostThread hostThread = HostThreadWrapper.getInstance().getHostThread();
		final String caption = TranslateHelper.translateFromThreadWithId(hostThread, "891331", R.string.myid_contact_admin);
		final String errorMessage = TranslateHelper.translateFromThreadWithId(hostThread, "891335", R.string.version_not_supported);
		intent.putExtra("CaptionText", caption);
		intent.putExtra("errorText", errorMessage);
		intent.putExtra("RetryVisbility", false);
		intent.putExtra("MoreDetailsInvisibility", true);
		intent.putExtra("StayOnThisActivity", true);
		// Launch the dialog
		activity.startActivity(intent);
	}

	private void handleIntent(Intent intent) {
		// A missing extra gives 0, which falls to the default case and does nothing.
		startMode = intent.getIntExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 0);
		// The mode is removed and the intent stored back, so a later getIntent() read sees no
		// start mode and defaults to 0.
		intent.removeExtra("com.mideria.mcm.WorkflowControlActivity.StartMode");
		setIntent(intent);
		WorkflowProperties workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();

		/* Start mode 12 shows the QR code again if provisioning came from a
		 * QR code, otherwise it provisions from the intent's extras.
		 */
		if(startMode == 12) {
			// For example, after a QR code scan, mode 12 becomes 1 and the QR screen opens again;
			// otherwise it becomes 6 and provisioning reads the intent's own extras.
			startMode = provisionViaQRCode ?  1 : 6;
		}
		switch (startMode) {
		case 1: // Show the QR code
			Intent showQRCodeActivity = new Intent(this, QRCodeActivity.class);

			// The boolean extra picks the provisioner name, and its key prefix differs from the
			// StartMode key, so senders must use this exact string.
			applyProvisionerName(intent.getBooleanExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));

			// The result comes back to onActivityResult as request code 1.
			startActivityForResult(showQRCodeActivity, 1);
			break;
		case 2: // Workflow failed
			workflowProperties.setCurrentWorkflow(HostMessageType.eDone);
			setResult(2, intent);
			finish();
			// Provision, export and update callbacks are all cleared with Error, whichever
			// workflow was running; modes 4 and 5 do the same with Success and UserAborted.
			clearPendingCallback(ProvisionCallback.ProvisionResult.Error);
			clearPendingCallback(ExportCallback.ExportResult.Error);
			clearPendingCallback(UpdateCallback.UpdateResult.Error);

			// Reconnect the host thread if any SOAP request has failed
			if(HostThreadWrapper.getInstance().getHostThread().hasAtLeastOneSendSoapRequestFailure()) {
				HostThreadWrapper.getInstance().connectHostThread();
			}
			break;
		// Finishes without setting a result or clearing any callback.
		case 3:
			finish();
			break;
		case 4: // Workflow succeeded
			workflowProperties.setCurrentWorkflow(HostMessageType.eDone);
			setResult(Activity.RESULT_OK, intent);
			finish();
			clearPendingCallback(ProvisionCallback.ProvisionResult.Success);
			clearPendingCallback(ExportCallback.ExportResult.Success);
			clearPendingCallback(UpdateCallback.UpdateResult.Success);
			break;
		case 5: // Workflow cancelled by the user
			workflowProperties.setCurrentWorkflow(HostMessageType.eDone);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
			clearPendingCallback(ProvisionCallback.ProvisionResult.UserAborted);
			clearPendingCallback(ExportCallback.ExportResult.UserAborted);
			clearPendingCallback(UpdateCallback.UpdateResult.UserAborted);
			break;
		case 6: // Provision from the intent's extras
			provisionViaQRCode = false;

			loadProvisionExtras(intent);
			break;
		case 7: // Collect updates
			workflowProperties.setProvisionForExport(false);
			String nextCode = intent.getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
			// The extra must be present: a missing one throws NullPointerException here. "email"
			// starts the jobs workflow at once, and any other value first waits for a valid
			// client.
			if (nextCode.equals("email"))
				getHostThread().startGetJobsWorkflow(nextCode);
			else
				requestCollectUpdates(nextCode);
			break;
		case 8:
			workflowProperties.setProvisionForExport(false);
			// The wait ends in onActivityResult code 8, which starts the unblock PIN workflow.
			requestLogon();
			break;
		case 9:
			workflowProperties.setProvisionForExport(false);
			getHostThread().startRemoteUnlockPinWorkflow();
			break;
		case 10: {
			Intent enableActivity = new Intent(this, EnableFingerprintActivity.class);
			workflowProperties.setProvisionForExport(false);
			// Started without a request code, so no result returns here and this activity stays
			// open.
			startActivity(enableActivity);
		} break;
		case 11:{
			Intent changePinActivity = new Intent(this, ChangePinActivity.class);
			workflowProperties.setProvisionForExport(false);
			startActivity(changePinActivity);
		} break;
		default:
			break;
		}
	}

	private void requestCollectUpdates(String nextCode) {
		// Wait for a valid client before collecting updates
		startWaitingForValidClient(7, nextCode);
	}

	private void applyProvisionerName(boolean suppressPINPrompt) {
		String provisionerName = suppressPINPrompt ? "MideriaSoftProvisionerWithoutUserPinName" : "MideriaSoftProvisionerName";
		HostJavaSecureKeystore.setProvisionerName(provisionerName);
	}

	private void requestLogon() {
		// On RESULT_OK, code 8 starts the unblock PIN workflow; on any other result it clears
		// export callbacks, not provision ones.
		startWaitingForValidClient(8);
	}

	/**
	 * Blank extras are skipped, so any value already held in WorkflowProperties is kept; for
	 * example, an empty otp extra leaves an earlier otp in place.
	 */
	private void loadProvisionExtras(Intent intent) {
		WorkflowProperties workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();

		String job = intent.getStringExtra(IntentExtras.job);
		if(StringUtils.isNotBlank(job)) {
			workflowProperties.setJobId(job);
		}

		String guid = intent.getStringExtra(IntentExtras.guid);
		if(StringUtils.isNotBlank(guid)) {
			workflowProperties.setGuid(guid);
		}

		String otp = intent.getStringExtra(IntentExtras.otp);
		if(StringUtils.isNotBlank(otp)) {
			workflowProperties.setOtp(otp);
		}

		String url = intent.getStringExtra(IntentExtras.url);
		if(StringUtils.isNotBlank(url)) {
			workflowProperties.setUrl(url);
		}

		String carrierId = intent.getStringExtra("com.mideria.mcm.EXTRA_CARRIER_ID");
		// This check uses isEmpty rather than isNotBlank, so a whitespace-only carrier ID is still
		// stored.
		if(carrierId != null && !carrierId.isEmpty()) {
			// Cache the device identifier in secure storage; stop if that fails.
			if(!HostJavaSecureKeystore.setNonAndroidIdDeviceIdentifier(carrierId)) {
				Log.w("com.mideria.mcm.WCA", "Failed to set the non-Android ID device identifier");
				// Returning here skips setting the workflow and waiting for a client, so
				// provisioning never starts and the activity stays open.
				return;
			}
			workflowProperties.setCarrierId(carrierId);
		}

		if(intent.hasExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport")) {
			applyProvisionerName(intent.getBooleanExtra("com.interecede.mcm.WorkflowControlActivity.ProvisionForExport", false));
		}

		workflowProperties.setCurrentWorkflow(HostMessageType.eProvisionDevice);
		// Callers must set provisionViaQRCode first: onActivityResult code 1 sets it true before
		// calling, and mode 6 sets it false.
		workflowProperties.setProvisionForExport(provisionViaQRCode);

		/* Place the Activity into a state where it is simply waiting for a
		 * valid client before the workflow starts.
		 * */
		startWaitingForValidClient(6);
	}

	/*
	 * Start a new ErrorActivity with the parameters from an error intent.
	 */
	private void showErrorFromIntent(final Intent errorIntent) {
		// Create an intent for the activity and pass through the parameters from errorIntent.
		final Intent intent = new Intent(this, ErrorActivity.class);
		// Key names are translated: the error intent's DetailMessage, HTTPStatus and ErrorCode
		// become errorText, HttpStatus and DiagnosticCode.
		intent.putExtra("CaptionText", errorIntent.getStringExtra("CaptionText"));
		intent.putExtra("errorText", errorIntent.getStringExtra("DetailMessage"));
		intent.putExtra("HttpStatus", errorIntent.getStringExtra("HTTPStatus"));
		intent.putExtra("DiagnosticCode", errorIntent.getStringExtra("ErrorCode"));
		// Unlike showVersionNotSupported, this error screen shows retry and does not stay open.
		intent.putExtra("StayOnThisActivity", false);
		intent.putExtra("RetryVisbility", true);
		// Launch the dialog
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 7: {
			if(resultCode == RESULT_OK) {
				String nextCode = data.getStringExtra("com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1");
				HostThread hostThread = getHostThread();
				// "viaIdentityAgentInterface" in any case maps to "email"; every other value,
				// including a missing one, maps to "yes".
				if (nextCode != null && nextCode.equalsIgnoreCase("viaIdentityAgentInterface")) {
					hostThread.startGetJobsWorkflow("email");
				} else {
					hostThread.startGetJobsWorkflow("yes");
				}
			}
			else {
				finish();
			}
		}
		break;

		case 1: {
			if(resultCode == RESULT_OK) {
				// The provisioning data came from a QR code
				provisionViaQRCode = true;
				// The QR screen's result intent supplies the job, guid, otp and url extras.
				loadProvisionExtras(data);
			}
			else {
				finish();
				// Only the provision callback is cleared, because this path is only reached from
				// provisioning.
				clearPendingCallback(ProvisionCallback.ProvisionResult.UserAborted);
			}
		}
		break;
		case 6: {
			if(resultCode == RESULT_OK) {
				HostThreadWrapper.getInstance().startProvisionDeviceWorkflow();
			}
			else if(resultCode == 3) {
				showErrorFromIntent(data);
			}
			else {
				finish();
				// Result 2 is reported as Error; any other non-OK result is reported as a user
				// abort.
				if (resultCode == 2) {
					clearPendingCallback(ProvisionCallback.ProvisionResult.Error);
				} else {
					clearPendingCallback(ProvisionCallback.ProvisionResult.UserAborted);
				}
			}
		}
		break;
		case 8: {
			if(resultCode == RESULT_OK) {
				getHostThread().startUnblockPinWorkflow();
			}
			else {
				finish();
				if (resultCode == 2) {
					clearPendingCallback(ExportCallback.ExportResult.Error);
				} else {
					clearPendingCallback(ExportCallback.ExportResult.UserAborted);
				}
			}
		}
		break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flag is restored before handleIntent runs, because mode 12 reads it.
		if(savedInstanceState == null) {
			provisionViaQRCode = false;
		}
		else {
			provisionViaQRCode = savedInstanceState.getBoolean("provisionViaQRCode");
		}

		startMode = 0;
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		// Resets the flag so it does not carry into a later instance.
		provisionViaQRCode = false;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		// An intent delivered to a running instance goes through the same mode dispatch as the
		// launching one.
		handleIntent(intent);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		if(requestCode != REQUEST_STORAGE_PERMISSIONS) {
			return;
		}

		AlertDialog.Builder rationaleDialogBuilder = null;
		// We won't do anything if we haven't been passed permissions we requested
		if(permissions.length != 0) {
			// ...or they are somehow broken
			if(grantResults.length != 0 && permissions.length == grantResults.length) {
				boolean allGranted = true;
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						continue;
					}

					allGranted = false;
					// If we're not already showing a rationale, find out if we should.
					if (rationaleDialogBuilder == null && shouldShowRequestPermissionRationale(permissions[i])) {
						String ok = TranslateHelper.translateFromThreadWithId(getHostThread(), "891507", R.string.btn_ok);
						String title = TranslateHelper.translateFromThreadWithId(getHostThread(), "891331", R.string.myid_contact_admin);
						rationaleDialogBuilder = new AlertDialog.Builder(this);
						rationaleDialogBuilder.setTitle(title);
						rationaleDialogBuilder.setMessage(rationaleMessage);
						rationaleDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Pressing OK always reports cancellation and finishes, even if
								// other permissions were granted.
								dialog.cancel();
								// Report cancellation
								setResult(Activity.RESULT_CANCELED);
								// And now we're done
								WorkflowControlActivity.this.finish();
							}
						});
					}
				}
				rationaleMessage = null;
				// For example, with two permissions where one is denied and needs no rationale,
				// the result is RESULT_CANCELED and the activity finishes at once.
				if (rationaleDialogBuilder == null) {
					// Report whether all permissions were granted
					setResult(allGranted ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
					finish();
				} else {
					// With a rationale dialog showing, the activity finishes only when OK is
					// pressed.
					centreDialogText(rationaleDialogBuilder.show());
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate so mode 12 still knows whether provisioning came from a QR code.
		savedInstanceState.putBoolean("provisionViaQRCode", provisionViaQRCode);
	}
}
