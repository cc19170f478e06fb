/*
 * Checks that locally saved translations are stored and read back exactly as given. It also checks
 * how TranslateHelper answers for a key through a running host thread. With a string resource id
 * it returns that resource's text, and with no id or id 0 it returns an empty string.
 */
package com.mideria.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {

	@Test
	public void savedTranslationsAreKeptAndResourcesStandInForTheEngine() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HostThread hostThread = BehindLicenceCheck.start(activity);
		Context context = activity.getApplicationContext();
		String translations = "{\"891507\":\"OK\"}";

		// Before anything is saved, reading gives an empty string rather than null.
		assertEquals("", LocalTranslations.getLocalTranslations(context));
		assertTrue(LocalTranslations.saveLocalTranslations(context, translations));
		// The saved JSON comes back unchanged, character for character.
		assertEquals(translations, LocalTranslations.getLocalTranslations(context));

		assertEquals(activity.getString(R.string.btn_ok), TranslateHelper.translateFromThreadWithId(hostThread, "891507", R.string.btn_ok));
		assertEquals("", TranslateHelper.translateFromThread(hostThread, "891507"));
		// A resource id of 0 gives no fallback, so the answer is empty, as with no id at all.
		assertEquals("", TranslateHelper.translateFromThreadWithId(hostThread, "891507", 0));
	}
}
