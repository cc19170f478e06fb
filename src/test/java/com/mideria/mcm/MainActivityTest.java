/*
 * Tests MainActivity, the home screen, with the licence check both refused and passed. When
 * refused, the test checks there is no host thread and that only two actions are listed. When the
 * host thread is running, it delivers start states through newIntent and checks where each one
 * leads. Email configuration stores the URL and language. SMS provisioning and SMS renewal start
 * WorkflowControlActivity with the matching start mode. The menu items open renewal, About and App
 * State Info. Shared helpers come from WorkflowControlActivityTest, and startState builds the
 * start-state intent.
 */
package com.mideria.mcm;

import static com.mideria.mcm.WorkflowControlActivityTest.START_MODE;
import static com.mideria.mcm.WorkflowControlActivityTest.assertMessage;
import static com.mideria.mcm.WorkflowControlActivityTest.queuedDuring;
import static com.mideria.mcm.WorkflowControlActivityTest.startWca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mideria.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The extra's int value is the ordinal of an IntentExtras.ActivityCode, as startState shows.
	 */
	static final String START_STATE = "com.mideria.mcm.start_state";
	static final String COLLECT_PARAM = "com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1";

	@Test
	public void startIsRefusedByTheLicenceCheckAndTheHomeScreenStillShows() throws Exception {
		// The host is stopped and the properties object is set by hand, so the home screen can
		// build with no host thread. getHostThread therefore stays null.
		BehindLicenceCheck.stop();
		BehindLicenceCheck.set(HostThreadWrapper.getInstance(), "workflowProperties", new WorkflowProperties());

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNull(HostThreadWrapper.getInstance().getHostThread());
		assertFalse(HostThreadWrapper.getInstance().isStarted());
		ListView actions = (ListView) home.findViewById(R.id.listViewActions);
		assertEquals(2, actions.getAdapter().getCount());
		assertEquals(home.getString(R.string.action_list_QRProvisionMobileIdentity), actions.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.advanced_options), actions.getAdapter().getItem(1));
	}

	@Test
	public void emailConfigurationAndSmsProvisionStartStates() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		HostThread host = BehindLicenceCheck.start(home.get());

		// The email configuration state writes the URL into three places: the workflow properties,
		// the "main_url" preference and the host thread's language field. The host ends up
		// initialised.
		home.newIntent(startState(IntentExtras.ActivityCode.START_EMAIL_CONFIGURATION)
				.putExtra(IntentExtras.url, "https://mail.example").putExtra(IntentExtras.lang, "fr-fr"));
		// These updates are applied on the host thread, so the test waits until it is idle before
		// reading them.
		BehindLicenceCheck.awaitIdle(host);
		WorkflowProperties properties = HostThreadWrapper.getInstance().getWorkflowProperties();
		assertEquals("https://mail.example", properties.getUrl());
		assertEquals("fr-fr", properties.getLanguage());
		assertEquals("https://mail.example", PrefsUtils.getPreference(home.get(), "main_url"));
		assertEquals("fr-fr", BehindLicenceCheck.get(host, "language"));
		assertTrue(host.isInitialised());

		home.newIntent(startState(IntentExtras.ActivityCode.START_SMS_DEVICE_PROVISION)
				.putExtra(IntentExtras.job, "42").putExtra(IntentExtras.guid, "G-1").putExtra(IntentExtras.otp, "O-1"));
		// The SMS provision state sends nothing to the host. It starts WorkflowControlActivity in
		// start mode 6 and passes job, guid and otp through unchanged.
		Intent provision = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(WorkflowControlActivity.class.getName(), provision.getComponent().getClassName());
		assertEquals(6, provision.getIntExtra(START_MODE, 0));
		assertEquals("42", provision.getStringExtra(IntentExtras.job));
		assertEquals("G-1", provision.getStringExtra(IntentExtras.guid));
		assertEquals("O-1", provision.getStringExtra(IntentExtras.otp));
	}

	@Test
	public void renewalFromSmsAndFromTheMenuQueuesGetJobs() throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		HostThread host = BehindLicenceCheck.start(home.get());

		home.newIntent(startState(IntentExtras.ActivityCode.START_SMS_CERT_RENEWAL));
		Intent collect = shadowOf(home.get()).getNextStartedActivity();
		// Renewal from SMS uses start mode 7. Starting that activity queues exactly one eGetJobs
		// message, with "email" as its first parameter.
		assertEquals(7, collect.getIntExtra(START_MODE, 0));
		List<QueuedMessage> queued = queuedDuring(host, () -> startWca(collect));
		assertEquals(1, queued.size());
		assertMessage(queued.get(0), HostMessageType.eGetJobs, "email", null, null);

		// Manual renewal needs a server URL
		HostThreadWrapper.getInstance().getWorkflowProperties().setUrl("https://server.example");
		// Renewal from the menu queues eGetJobs with an empty first parameter, unlike the SMS
		// path. It also records eGetJobs as the current workflow.
		queued = queuedDuring(host, () -> shadowOf(home.get()).clickMenuItem(R.id.menu_manual_certificate_renewal));
		assertEquals(1, queued.size());
		assertMessage(queued.get(0), HostMessageType.eGetJobs, "", null, null);
		assertEquals(HostMessageType.eGetJobs, HostThreadWrapper.getInstance().getWorkflowProperties().getCurrentWorkflow());
	}

	@Test
	public void menuShowsAboutWithTheManifestVersionAndTheAppState() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		BehindLicenceCheck.start(home);
		WorkflowProperties properties = HostThreadWrapper.getInstance().getWorkflowProperties();
		properties.setUrl("https://server.example");

		shadowOf(home).clickMenuItem(R.id.menu_about);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The About text ends with the version line built from the manifest version.
		assertTrue(text(about, R.id.about_content).endsWith("Version 4.1"));

		shadowOf(home).clickMenuItem(R.id.menu_state_info);
		AppStateInfoActivity state = Robolectric.buildActivity(AppStateInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("https://server.example", text(state, R.id.appStateUrl));
		assertFalse(text(state, R.id.appStateMobileIdentifier).isEmpty());
		assertEquals(properties.getLanguage(), text(state, R.id.appStateLanguage));
		// The stand-in keystore has no attempts left
		assertEquals(state.getString(R.string.btn_yes), text(state, R.id.appStateLocked));
	}

	/**
	 * Only the ordinal is stored, so reordering ActivityCode would change which start state each
	 * intent selects.
	 */
	static Intent startState(IntentExtras.ActivityCode code) {
		return new Intent().putExtra(START_STATE, code.ordinal());
	}

	/**
	 * Assumes the id belongs to a TextView; any other view type throws ClassCastException.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
