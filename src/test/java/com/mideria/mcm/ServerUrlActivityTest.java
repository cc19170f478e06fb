/*
 * Tests the server URL screen end to end. The menu item starts ServerUrlActivity for result with
 * request code 3, and the field shows the current URL. An empty entry keeps the screen open, while
 * a non-empty one finishes it. Once the result is handed back to MainActivity, the new URL is
 * saved to the "main_url" preference and the host thread is reinitialised with it.
 */
package com.mideria.mcm;

import static com.mideria.mcm.WorkflowControlActivityTest.nextForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mideria.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ServerUrlActivityTest {

	@Test
	public void enteredUrlIsSavedAndTheHostThreadReinitialisedWithIt() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		HostThread host = BehindLicenceCheck.start(home);
		HostThreadWrapper.getInstance().getWorkflowProperties().setUrl("https://old.example");
		assertTrue(HostThreadWrapper.getInstance().getWorkflowProperties().hasUrl());
		// Setting the URL on the properties alone leaves the host uninitialised, so the assertion
		// at the end shows the result path is what initialises it.
		assertFalse(host.isInitialised());

		shadowOf(home).clickMenuItem(R.id.menu_set_server_url);
		IntentForResult ask = nextForResult(ServerUrlActivity.class, 3);
		ServerUrlActivity screen = Robolectric.buildActivity(ServerUrlActivity.class, ask.intent).setup().get();
		EditText field = (EditText) screen.findViewById(R.id.editServerUrlText);
		assertEquals("https://old.example", field.getText().toString());
		// With an empty entry, the IME action is refused and the screen stays open.
		field.setText("");
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(screen.isFinishing());
		field.setText("https://new.example");
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(screen.isFinishing());

		// Robolectric does not pass results between activities, so the screen's result intent is
		// handed to the home screen by hand.
		shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		// Reinitialising happens on the host thread, so the preference and the serverUrl field are
		// read only after it is idle.
		BehindLicenceCheck.awaitIdle(host);
		assertEquals("https://new.example", PrefsUtils.getPreference(home, "main_url"));
		assertEquals("https://new.example", BehindLicenceCheck.get(host, "serverUrl"));
		assertTrue(host.isInitialised());
	}
}
