/*
 * Tests the screen that waits until the client becomes valid, with a host thread running behind
 * the licence check. The wait can end in three ways. A reconnect with a server URL finishes it
 * with OK and hands back the collect parameter. A network-exception broadcast finishes it with
 * result 3 and the error code. A confirmed cancel finishes it as cancelled and removes its
 * broadcast receiver.
 */
package com.mideria.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.HostHttp;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WaitingForValidClientActivityTest {

	/**
	 * The extra that the screen copies from its starting intent into its OK result.
	 */
	private static final String COLLECT_PARAM = "com.mideria.mcm.WorkflowControlActivity.intentExtraCollectUpdatesParam1";

	private Activity home;
	private HostThread hostThread;

	@Before
	public void startBehindLicenceCheck() throws Exception {
		// Each test gets a fresh plain activity as home and a host thread started on it.
		home = Robolectric.buildActivity(Activity.class).setup().get();
		hostThread = BehindLicenceCheck.start(home);
	}

	/** The stand-in engine keeps the client's validity: leave it not established again. */
	@After
	public void resetClient() throws Exception {
		// The URL is cleared, the host thread reconnected and then awaited until idle, so the next
		// test's waiting screen does not finish on its own.
		HostThreadWrapper.getInstance().getWorkflowProperties().setUrl("");
		HostThreadWrapper.getInstance().connectHostThread();
		BehindLicenceCheck.awaitIdle(hostThread);
	}

	@Test
	public void aValidClientEndsTheWaitWithOkAndTheCollectParameter() throws Exception {
		WaitingForValidClientActivity screen = Robolectric.buildActivity(WaitingForValidClientActivity.class,
				new Intent(home, WaitingForValidClientActivity.class).putExtra(COLLECT_PARAM, "email")).setup().get();
		// The client is not valid yet, so the screen must still be waiting after setup.
		assertFalse(screen.isFinishing());

		// the screen that started the wait reconnects the host thread, now with a server URL
		HostThreadWrapper.getInstance().getWorkflowProperties().setUrl("https://server.example");
		HostThreadWrapper.getInstance().connectHostThread();
		// The reconnect is handled by the host thread, so the test waits for it to go idle before
		// checking the screen.
		BehindLicenceCheck.awaitIdle(hostThread);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("email", shadowOf(screen).getResultIntent().getStringExtra(COLLECT_PARAM));
	}

	@Test
	public void aNetworkExceptionEndsTheWaitWithResultThree() {
		// Built without extras, since only the error path is checked here.
		WaitingForValidClientActivity screen = Robolectric.buildActivity(WaitingForValidClientActivity.class).setup().get();

		// LocalBroadcastManager.getInstance returns one instance per process, so a broadcast sent
		// through the home context reaches the screen's receiver.
		LocalBroadcastManager.getInstance(home).sendBroadcast(
				new Intent(HostHttp.HTTP_NETWORK_EXCEPTION_NOTIFICATION).putExtra(HostHttp.HTTP_EXCEPTION_ERROR_CODE_KEY, "IA10046"));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(screen.isFinishing());
		assertEquals(3, shadowOf(screen).getResultCode());
		assertEquals("IA10046", shadowOf(screen).getResultIntent().getStringExtra(HostHttp.HTTP_EXCEPTION_ERROR_CODE_KEY));
	}

	@Test
	public void aConfirmedCancelLeavesNoReceiverBehind() {
		WaitingForValidClientActivity screen = Robolectric.buildActivity(WaitingForValidClientActivity.class).setup().get();

		// The back button only opens a confirmation dialog; the screen finishes only after the
		// positive button.
		screen.findViewById(R.id.backToMenuBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		// sendBroadcast returns false when no receiver matches, which shows the closed screen
		// unregistered its receiver.
		assertFalse("the closed screen still gets broadcasts",
				LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(HostHttp.HTTP_NETWORK_EXCEPTION_NOTIFICATION)));
	}
}
