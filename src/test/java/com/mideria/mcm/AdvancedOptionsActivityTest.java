/*
 * Tests two rows of the advanced options screen, opened from the home screen's action list. Manual
 * provisioning goes from the options screen to the manual entry screen. The result then travels
 * back through the options screen to MainActivity, which starts the workflow in provisioning mode.
 * The typed values end up in the shared WorkflowProperties. Removing the identity, once confirmed,
 * returns REMOVE_IDENTITY to the home screen. The home screen then gives the device a new id,
 * which the host thread also holds, and shows a success screen.
 */
package com.mideria.mcm;

import static com.mideria.mcm.MainActivityTest.START_STATE;
import static com.mideria.mcm.WorkflowControlActivityTest.START_MODE;
import static com.mideria.mcm.WorkflowControlActivityTest.nextForResult;
import static com.mideria.mcm.WorkflowControlActivityTest.startWca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.WaitingForValidClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsActivityTest {

	@Test
	public void manualProvisionReturnsThroughTheHomeScreenToTheProvisionWorkflow() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		HostThread host = BehindLicenceCheck.start(home);
		WorkflowProperties properties = HostThreadWrapper.getInstance().getWorkflowProperties();
		// The option is offered to a valid client only
		properties.setUrl("https://server.example");
		HostThreadWrapper.getInstance().connectHostThread();
		BehindLicenceCheck.awaitIdle(host);

		IntentForResult options = openAdvancedOptions(home);
		AdvancedOptionsActivity advanced = Robolectric.buildActivity(AdvancedOptionsActivity.class, options.intent).setup().get();
		ListView list = (ListView) advanced.findViewById(R.id.listViewOptions);
		// Row 2 must be the provisioning option. The click passes that index as both position and
		// id.
		assertEquals(advanced.getString(R.string.provision_mobile_identity_option), list.getAdapter().getItem(2));
		list.performItemClick(null, 2, 2);

		IntentForResult manual = nextForResult(ManualProvisionActivity.class, 6);
		// The manual entry screen receives the server URL that is already set.
		assertEquals("https://server.example", manual.intent.getStringExtra(IntentExtras.url));
		ManualProvisionActivity entry = Robolectric.buildActivity(ManualProvisionActivity.class, manual.intent).setup().get();
		EditText guid = (EditText) entry.findViewById(R.id.EditGuid);
		// With the fields still empty, submitting from the guid field keeps the screen open. Once
		// the job id, password and guid are filled, the same action finishes it.
		guid.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(entry.isFinishing());
		((EditText) entry.findViewById(R.id.editJobId)).setText("J-5");
		((EditText) entry.findViewById(R.id.EditPfxPwd)).setText("P-5");
		guid.setText("G-5");
		guid.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(entry.isFinishing());

		// Each result is handed back by hand. The entry screen's result goes to the options
		// screen, which then finishes, and the options screen's result goes to home.
		shadowOf(advanced).receiveResult(manual.intent, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
		assertTrue(advanced.isFinishing());
		shadowOf(home).receiveResult(options.intent, Activity.RESULT_OK, shadowOf(advanced).getResultIntent());

		Intent provision = shadowOf(home).getNextStartedActivity();
		assertEquals(6, provision.getIntExtra(START_MODE, 0));
		startWca(provision);
		// Running the workflow screen until it waits for a valid client is enough for the entered
		// values to be in WorkflowProperties.
		nextForResult(WaitingForValidClientActivity.class, 6);
		assertEquals("J-5", properties.getJobId());
		assertEquals("G-5", properties.getGuid());
		// The password typed as P-5 is kept as the otp.
		assertEquals("P-5", properties.getOtp());
		assertEquals("https://server.example", properties.getUrl());
		assertEquals(HostMessageType.eProvisionDevice, properties.getCurrentWorkflow());
	}

	@Test
	public void removeIdentityResetsTheKeystoreAndShowsSuccess() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		HostThread host = BehindLicenceCheck.start(home);
		WorkflowProperties properties = HostThreadWrapper.getInstance().getWorkflowProperties();
		// The current device id is saved so that a new one can be detected after removal.
		String deviceId = properties.getDeviceId();

		IntentForResult options = openAdvancedOptions(home);
		AdvancedOptionsActivity advanced = Robolectric.buildActivity(AdvancedOptionsActivity.class, options.intent).setup().get();
		((ListView) advanced.findViewById(R.id.listViewOptions)).performItemClick(null, 1, 1);
		// The click on row 1, remove identity, opens a confirmation dialog; only its positive
		// button finishes the options screen with REMOVE_IDENTITY.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(advanced.isFinishing());
		assertEquals(IntentExtras.ActivityCode.REMOVE_IDENTITY.ordinal(), shadowOf(advanced).getResultIntent().getIntExtra(START_STATE, -1));

		shadowOf(home).receiveResult(options.intent, Activity.RESULT_OK, shadowOf(advanced).getResultIntent());
		// The home screen's handling of REMOVE_IDENTITY gives WorkflowProperties a new device id,
		// and the host thread's deviceId field holds that same value.
		assertNotEquals(deviceId, properties.getDeviceId());
		assertEquals(properties.getDeviceId(), BehindLicenceCheck.get(host, "deviceId"));
		Intent success = shadowOf(home).getNextStartedActivity();
		assertEquals(CompleteActivity.class.getName(), success.getComponent().getClassName());
		// The success screen's caption is the removed-identity message.
		assertEquals(home.getString(R.string.successfully_removed_identity), success.getStringExtra("CaptionText"));
	}

	/** Presses "Advanced options", the last row of the home screen's action list. */
	private static IntentForResult openAdvancedOptions(MainActivity home) {
		ListView actions = (ListView) home.findViewById(R.id.listViewActions);
		// The last row is found by count rather than a fixed index, because the number of rows
		// above it can vary.
		int last = actions.getAdapter().getCount() - 1;
		assertEquals(home.getString(R.string.advanced_options), actions.getAdapter().getItem(last));
		// The same index is passed as both position and id.
		actions.performItemClick(null, last, last);
		return nextForResult(AdvancedOptionsActivity.class, 1);
	}
}
